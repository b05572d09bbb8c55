/*
 * Keeps the realm's lasting state (a treasury that never goes below zero, one active decree, a set
 * of rebel player ids and bounties keyed by target id) in memory and mirrors it to realm.yml in
 * the plugin's data folder. load replaces the in-memory state from that file and skips entries
 * whose ids do not parse as UUIDs. Every method that changes state calls save right after the
 * change, and save rewrites the whole file from memory. Player names come from the server's online
 * or offline player records and fall back to the id string.
 */
package com.solrotor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class RealmManager {
    private final SolroTor plugin;
    private final File realmFile;
    private final Set<UUID> rebels = new HashSet<>();
    private final Map<UUID, Bounty> bounties = new HashMap<>();
    private int treasury;
    private Decree decree = Decree.NONE;

    public RealmManager(SolroTor plugin) {
        this.plugin = plugin;
        this.realmFile = new File(plugin.getDataFolder(), "realm.yml");
    }

    /**
     * Both collections are cleared first so that a reload replaces the old state instead of
     * merging with it; an empty configuration gives treasury 0, decree NONE, and no rebels or
     * bounties.
     */
    public void load() {
        rebels.clear();
        bounties.clear();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(realmFile);
        // A negative stored value is clamped to 0, so the treasury starts at zero or above.
        treasury = Math.max(0, config.getInt("treasury", 0));
        // An absent or unrecognised decree name falls back to NONE instead of failing the load.
        decree = Decree.fromName(config.getString("decree")).orElse(Decree.NONE);
        for (String raw : config.getStringList("rebels")) {
            UUID id = parseUuid(raw);
            if (id != null) {
                rebels.add(id);
            }
        }
        ConfigurationSection bountySection = config.getConfigurationSection("bounties");
        if (bountySection != null) {
            for (String key : bountySection.getKeys(false)) {
                // Keys are the target UUID strings that save writes; a key that does not parse is
                // skipped along with its entries.
                UUID id = parseUuid(key);
                if (id == null) {
                    continue;
                }
                String path = "bounties." + key + '.';
                // The reward floor of 1 matches addBounty, so a stored 0 or -5 loads as 1.
                int reward = Math.max(1, config.getInt(path + "reward", 1));
                // If no target name is stored, the current server name is looked up, and this may
                // end up as the UUID string.
                String name = config.getString(path + "target-name", displayName(id));
                String sponsor = config.getString(path + "sponsor-name", "Unknown");
                bounties.put(id, new Bounty(id, name, reward, sponsor));
            }
        }
    }

    /**
     * A fresh configuration is built on each call, so rebels and bounties removed from memory also
     * disappear from the file; on an IOException the error is logged and the in-memory state is
     * kept.
     */
    public void save() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("treasury", treasury);
        config.set("decree", decree.name());
        List<String> rebelIds = new ArrayList<>();
        for (UUID id : rebels) {
            rebelIds.add(id.toString());
        }
        config.set("rebels", rebelIds);
        for (Bounty bounty : bounties.values()) {
            // Writes keys of the form bounties.<uuid>.reward and so on, which are the same paths
            // load reads back.
            String path = "bounties." + bounty.targetId() + '.';
            config.set(path + "reward", bounty.reward());
            config.set(path + "target-name", bounty.targetName());
            config.set(path + "sponsor-name", bounty.sponsorName());
        }
        try {
            config.save(realmFile);
        } catch (IOException ex) {
            plugin.getLogger().severe("Could not save realm data: " + ex.getMessage());
        }
    }

    public int getTreasury() {
        return treasury;
    }

    public void addTreasury(int amount) {
        // A negative amount counts as 0, so this call cannot lower the treasury.
        treasury = Math.max(0, treasury + Math.max(0, amount));
        save();
    }

    /**
     * When funds are short, this returns false and leaves both the treasury and the file
     * untouched. For example, with a treasury of 50, an amount of 80 returns false, while an
     * amount of -10 is treated as 0 and succeeds without any change.
     */
    public boolean spendTreasury(int amount) {
        int safeAmount = Math.max(0, amount);
        if (treasury < safeAmount) {
            return false;
        }
        treasury -= safeAmount;
        save();
        return true;
    }

    public Decree getDecree() {
        return decree;
    }

    public void setDecree(Decree decree) {
        // Null resets the decree to NONE, so getDecree does not return null.
        this.decree = decree == null ? Decree.NONE : decree;
        save();
    }

    /**
     * Returns the new state: true if the player has just become a rebel, false if the player was
     * removed.
     */
    public boolean toggleRebel(Player player) {
        UUID id = player.getUniqueId();
        if (rebels.contains(id)) {
            rebels.remove(id);
            save();
            return false;
        }
        rebels.add(id);
        save();
        return true;
    }

    public void removeRebel(UUID id) {
        // Saves only when the id was actually present in the set.
        if (rebels.remove(id)) {
            save();
        }
    }

    public void clearRebels() {
        rebels.clear();
        save();
    }

    public boolean isRebel(UUID id) {
        return rebels.contains(id);
    }

    /**
     * Counts only rebels who are online now; getTotalRebels includes offline rebels as well.
     */
    public int countOnlineRebels() {
        int count = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (rebels.contains(player.getUniqueId())) {
                count++;
            }
        }
        return count;
    }

    public int getTotalRebels() {
        return rebels.size();
    }

    public void addBounty(Player target, int reward, String sponsorName) {
        // Replaces any existing bounty on the same target instead of adding to its reward; the
        // reward is floored at 1.
        bounties.put(target.getUniqueId(), new Bounty(target.getUniqueId(), target.getName(), Math.max(1, reward), sponsorName));
        save();
    }

    public Bounty removeBounty(UUID targetId) {
        // Returns null when there was no bounty, and in that case the file is not rewritten.
        Bounty removed = bounties.remove(targetId);
        if (removed != null) {
            save();
        }
        return removed;
    }

    public Bounty getBounty(UUID targetId) {
        return bounties.get(targetId);
    }

    public Collection<Bounty> getBounties() {
        List<Bounty> result = new ArrayList<>(bounties.values());
        // Highest reward comes first, with ties broken by target name. For example, bounties of 50
        // on Bo, 50 on Al and 20 come out as Al, Bo, then the 20.
        result.sort(Comparator.comparing(Bounty::reward).reversed().thenComparing(Bounty::targetName));
        return result;
    }

    public Map<String, Integer> getRebelSummary() {
        Map<String, Integer> summary = new LinkedHashMap<>();
        List<UUID> sorted = new ArrayList<>(rebels);
        // Entries are in display-name order, and each value is 1 if the rebel is online and 0
        // otherwise. Rebels whose ids resolve to the same name collapse into one entry, and the
        // later one wins.
        sorted.sort(Comparator.comparing(this::displayName));
        for (UUID id : sorted) {
            summary.put(displayName(id), Bukkit.getPlayer(id) == null ? 0 : 1);
        }
        return summary;
    }

    /**
     * Prefers the live online name, then the offline record's name, then the UUID string.
     */
    private String displayName(UUID id) {
        Player online = Bukkit.getPlayer(id);
        if (online != null) {
            return online.getName();
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(id);
        return offline.getName() == null ? id.toString() : offline.getName();
    }

    private UUID parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public enum Decree {
        NONE("none", "No active decree"),
        WAR("war", "Leader attacks hit harder and may call storm sparks"),
        PEACE("peace", "Player-versus-player damage is softened"),
        PROSPERITY("prosperity", "Ore mining can produce treasury-rich bonus drops"),
        STORM("storm", "The leader carries unstable lightning energy");

        private final String key;
        private final String description;

        Decree(String key, String description) {
            this.key = key;
            this.description = description;
        }

        public String key() {
            return key;
        }

        public String description() {
            return description;
        }

        /**
         * Matches either the constant name in any case or the lowercase key, so "War", "WAR" and
         * "war" all give WAR; null or blank input gives an empty result.
         */
        public static Optional<Decree> fromName(String raw) {
            if (raw == null || raw.isBlank()) {
                return Optional.empty();
            }
            String lower = raw.toLowerCase(Locale.ROOT);
            for (Decree decree : values()) {
                if (decree.name().equalsIgnoreCase(raw) || decree.key.equals(lower)) {
                    return Optional.of(decree);
                }
            }
            return Optional.empty();
        }
    }

    /**
     * The target and sponsor names are fixed when the bounty is created and are written out as
     * they are.
     */
    public record Bounty(UUID targetId, String targetName, int reward, String sponsorName) {
    }
}
