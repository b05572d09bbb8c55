/*
 * Holds the elected leader and the open votes in memory and writes them to data.yml in the plugin
 * folder, together with the last name seen for each player id. load must run first to restore that
 * state; most mutators then call save at once, so the file tracks each change. A vote records
 * names, may reject a self-vote, stores the choice, and compares the candidate's tally with a
 * threshold derived from the online players holding solrotor.vote. Reaching it makes the candidate
 * leader and, by default, wipes all votes. Vote summaries and name lookups fall back from stored
 * names to the server's own player records.
 */
package com.solrotor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class LeadershipManager {
    private final SolroTor plugin;
    private final File dataFile;
    /**
     * One entry per voter, so voting again moves the vote instead of adding a second one.
     */
    private final Map<UUID, UUID> votes = new HashMap<>();
    private final Map<UUID, String> knownNames = new HashMap<>();
    private UUID leaderId;
    private String leaderName;

    public LeadershipManager(SolroTor plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "data.yml");
    }

    /**
     * Replaces all in-memory state; malformed ids and blank names are skipped, and a missing file
     * leaves no leader and no votes.
     */
    public void load() {
        votes.clear();
        knownNames.clear();

        YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile);
        String leaderUuid = data.getString("leader.uuid");
        leaderId = parseUuid(leaderUuid);
        leaderName = data.getString("leader.name");

        ConfigurationSection voteSection = data.getConfigurationSection("votes");
        if (voteSection != null) {
            for (String voterKey : voteSection.getKeys(false)) {
                UUID voter = parseUuid(voterKey);
                UUID candidate = parseUuid(voteSection.getString(voterKey));
                if (voter != null && candidate != null) {
                    votes.put(voter, candidate);
                }
            }
        }

        ConfigurationSection nameSection = data.getConfigurationSection("known-names");
        if (nameSection != null) {
            for (String uuidKey : nameSection.getKeys(false)) {
                UUID playerId = parseUuid(uuidKey);
                String name = nameSection.getString(uuidKey);
                if (playerId != null && name != null && !name.isBlank()) {
                    knownNames.put(playerId, name);
                }
            }
        }
    }

    public void save() {
        // Building a fresh config means entries removed from memory also vanish from the file; a
        // null leader id removes the key.
        YamlConfiguration data = new YamlConfiguration();
        data.set("leader.uuid", leaderId == null ? null : leaderId.toString());
        data.set("leader.name", leaderName);

        for (Map.Entry<UUID, UUID> entry : votes.entrySet()) {
            data.set("votes." + entry.getKey(), entry.getValue().toString());
        }
        for (Map.Entry<UUID, String> entry : knownNames.entrySet()) {
            data.set("known-names." + entry.getKey(), entry.getValue());
        }

        try {
            data.save(dataFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save leadership data: " + exception.getMessage());
        }
    }

    public VoteOutcome vote(Player voter, Player candidate) {
        recordName(voter);
        recordName(candidate);

        // A self-vote denied here is rejected before storing, so the voter's earlier vote stays
        // intact.
        if (!plugin.getConfig().getBoolean("election.allow-self-vote", false)
                && voter.getUniqueId().equals(candidate.getUniqueId())) {
            return new VoteOutcome(VoteStatus.SELF_VOTE_DENIED, candidate.getName(), 0, getRequiredVotes(), getEligibleVoters());
        }

        votes.put(voter.getUniqueId(), candidate.getUniqueId());
        int candidateVotes = getVoteCount(candidate.getUniqueId());
        int requiredVotes = getRequiredVotes();
        int eligibleVoters = getEligibleVoters();
        // At least 1 eligible voter is always required.
        int minOnline = Math.max(1, plugin.getConfig().getInt("election.min-online-voters", 1));

        // With too few eligible voters online the vote is stored and saved, but nobody is elected
        // even if the threshold is met.
        if (eligibleVoters < minOnline) {
            save();
            return new VoteOutcome(VoteStatus.NOT_ENOUGH_VOTERS, candidate.getName(), candidateVotes, requiredVotes, eligibleVoters);
        }

        // With 5 eligible voters at 50% the requirement is 3, so the third vote elects; setLeader
        // saves, so no separate save is needed on this path.
        if (candidateVotes >= requiredVotes) {
            setLeader(candidate.getUniqueId(), candidate.getName(),
                    plugin.getConfig().getBoolean("election.clear-votes-after-election", true));
            return new VoteOutcome(VoteStatus.ELECTED, candidate.getName(), candidateVotes, requiredVotes, eligibleVoters);
        }

        save();
        return new VoteOutcome(VoteStatus.RECORDED, candidate.getName(), candidateVotes, requiredVotes, eligibleVoters);
    }

    public void recordName(Player player) {
        knownNames.put(player.getUniqueId(), player.getName());
        // Keeps the cached leader name in step with the leader's current account name.
        if (player.getUniqueId().equals(leaderId)) {
            leaderName = player.getName();
        }
    }

    public void setLeader(Player player) {
        recordName(player);
        setLeader(player.getUniqueId(), player.getName(),
                plugin.getConfig().getBoolean("election.clear-votes-after-election", true));
    }

    /**
     * With clearVotes, every vote is dropped, so the next election starts from zero.
     */
    public void setLeader(UUID playerId, String name, boolean clearVotes) {
        leaderId = playerId;
        leaderName = name;
        knownNames.put(playerId, name);
        if (clearVotes) {
            votes.clear();
        }
        save();
    }

    /**
     * Votes are kept; only the leader is removed.
     */
    public void clearLeader() {
        leaderId = null;
        leaderName = null;
        save();
    }

    public boolean abdicate(Player player) {
        if (!isLeader(player)) {
            return false;
        }
        clearLeader();
        return true;
    }

    public boolean isLeader(Player player) {
        return player != null && leaderId != null && player.getUniqueId().equals(leaderId);
    }

    public boolean isLeader(UUID playerId) {
        return playerId != null && leaderId != null && playerId.equals(leaderId);
    }

    public Player getOnlineLeader() {
        return leaderId == null ? null : Bukkit.getPlayer(leaderId);
    }

    public UUID getLeaderId() {
        return leaderId;
    }

    /**
     * Prefers the stored name, then the online player, then the server's offline record, which can
     * still give null for a player the server has never seen.
     */
    public String getLeaderName() {
        if (leaderName != null && !leaderName.isBlank()) {
            return leaderName;
        }
        if (leaderId == null) {
            return null;
        }
        Player onlineLeader = Bukkit.getPlayer(leaderId);
        if (onlineLeader != null) {
            return onlineLeader.getName();
        }
        OfflinePlayer offlineLeader = Bukkit.getOfflinePlayer(leaderId);
        return offlineLeader.getName();
    }

    public int getVoteCount(UUID candidateId) {
        int count = 0;
        // Counts every stored vote, including those from offline players or players who no longer
        // hold the permission, while the threshold counts online permission holders only.
        for (UUID votedCandidate : votes.values()) {
            if (candidateId.equals(votedCandidate)) {
                count++;
            }
        }
        return count;
    }

    public int getEligibleVoters() {
        int eligible = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("solrotor.vote")) {
                eligible++;
            }
        }
        return eligible;
    }

    /**
     * 7 eligible at 50% needs ceil(3.5) = 4 votes; zero eligible is treated as 1, so one vote
     * suffices. The percent is clamped to 1 to 100.
     */
    public int getRequiredVotes() {
        int eligibleVoters = Math.max(1, getEligibleVoters());
        double percent = plugin.getConfig().getDouble("election.votes-required-percent", 50.0);
        percent = Math.max(1.0, Math.min(100.0, percent));
        return Math.max(1, (int) Math.ceil(eligibleVoters * (percent / 100.0)));
    }

    public Map<String, Integer> getVoteSummary() {
        Map<UUID, Integer> counts = new HashMap<>();
        for (UUID candidateId : votes.values()) {
            counts.merge(candidateId, 1, Integer::sum);
        }

        List<Map.Entry<UUID, Integer>> sorted = new ArrayList<>(counts.entrySet());
        // Highest tally first; ties sort alphabetically by display name.
        sorted.sort(Map.Entry.<UUID, Integer>comparingByValue(Comparator.reverseOrder())
                .thenComparing(entry -> displayName(entry.getKey())));

        // LinkedHashMap keeps the sorted order for callers that iterate it.
        Map<String, Integer> summary = new LinkedHashMap<>();
        for (Map.Entry<UUID, Integer> entry : sorted) {
            summary.put(displayName(entry.getKey()), entry.getValue());
        }
        return summary;
    }

    /**
     * Falls back down to the raw id string, so it never returns null.
     */
    private String displayName(UUID playerId) {
        String knownName = knownNames.get(playerId);
        if (knownName != null && !knownName.isBlank()) {
            return knownName;
        }
        Player online = Bukkit.getPlayer(playerId);
        if (online != null) {
            return online.getName();
        }
        String offline = Bukkit.getOfflinePlayer(playerId).getName();
        return offline == null ? playerId.toString() : offline;
    }

    /**
     * Null, blank and malformed strings all come back as null instead of throwing.
     */
    private UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public enum VoteStatus {
        RECORDED,
        ELECTED,
        SELF_VOTE_DENIED,
        NOT_ENOUGH_VOTERS
    }

    /**
     * A denied self-vote reports 0 candidate votes, since its vote was never stored.
     */
    public record VoteOutcome(VoteStatus status, String candidateName, int candidateVotes, int requiredVotes,
                              int eligibleVoters) {
    }
}
