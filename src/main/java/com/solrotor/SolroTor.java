/*
 * Plugin entry point that wires everything together. Enabling writes the default config, loads
 * leadership and realm state from disk, builds the cooldown and ability services on top of them,
 * then hooks up the leader command and the event listener and starts a repeating aura task. The
 * aura gives the online leader regeneration and nearby players resistance. Disabling stops the
 * task, cleans up abilities and saves both managers.
 */
package com.solrotor;

import org.bukkit.ChatColor;
import org.bukkit.Particle;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public final class SolroTor extends JavaPlugin {
    private LeadershipManager leadershipManager;
    private RealmManager realmManager;
    private CooldownManager cooldownManager;
    private AbilityService abilityService;
    private BukkitTask auraTask;

    @Override
    public void onEnable() {
        // Writes the bundled config only when no config file exists yet.
        saveDefaultConfig();

        leadershipManager = new LeadershipManager(this);
        leadershipManager.load();

        realmManager = new RealmManager(this);
        realmManager.load();

        cooldownManager = new CooldownManager();
        abilityService = new AbilityService(this, cooldownManager, realmManager);

        LeaderCommand leaderCommandExecutor = new LeaderCommand(this, leadershipManager, realmManager, abilityService);
        PluginCommand leaderCommand = getCommand("leader");
        // A missing command disables the plugin and returns before the listener and aura task are
        // set up.
        if (leaderCommand == null) {
            getLogger().severe("Command 'leader' is missing from plugin.yml.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        leaderCommand.setExecutor(leaderCommandExecutor);
        leaderCommand.setTabCompleter(leaderCommandExecutor);

        getServer().getPluginManager().registerEvents(new LeaderListener(this, leadershipManager, realmManager, abilityService), this);

        startAuraTask();
        getLogger().info("SolroTor enabled.");
    }

    @Override
    public void onDisable() {
        // Each field is checked because enabling may have stopped before all of them were set.
        if (auraTask != null) {
            auraTask.cancel();
            auraTask = null;
        }
        if (abilityService != null) {
            abilityService.cleanup();
        }
        if (leadershipManager != null) {
            leadershipManager.save();
        }
        if (realmManager != null) {
            realmManager.save();
        }
        getLogger().info("SolroTor disabled.");
    }

    /**
     * Re-reads the config and restarts the aura so a changed toggle or interval takes effect;
     * leadership and realm data are not reloaded from disk.
     */
    public void reloadPlugin() {
        reloadConfig();
        startAuraTask();
    }

    private void startAuraTask() {
        // Cancelling first means a reload never leaves two aura timers running.
        if (auraTask != null) {
            auraTask.cancel();
            auraTask = null;
        }
        if (!getConfig().getBoolean("leader.passive-aura", true)) {
            return;
        }

        // The interval is at least 2 seconds; at 20 ticks per second the default 8 becomes 160
        // ticks, and the first pulse also waits one interval.
        int intervalSeconds = Math.max(2, getConfig().getInt("leader.aura-interval-seconds", 8));
        auraTask = getServer().getScheduler().runTaskTimer(this, this::runLeaderAura,
                intervalSeconds * 20L, intervalSeconds * 20L);
    }

    private void runLeaderAura() {
        Player leader = leadershipManager.getOnlineLeader();
        if (leader == null || !leader.isOnline() || leader.isDead()) {
            return;
        }
        double radius = Math.max(1.0, getConfig().getDouble("leader.aura-radius", 12.0));
        double radiusSquared = radius * radius;
        // Effects last the interval plus 2 seconds, at least 3, so they outlast the gap to the
        // next pulse: the default 8 gives 10 seconds, or 200 ticks.
        int durationTicks = Math.max(3, getConfig().getInt("leader.aura-interval-seconds", 8) + 2) * 20;
        leader.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, durationTicks, 0, true, false, true));
        leader.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, leader.getLocation().add(0.0, 1.2, 0.0), 18,
                0.7, 0.5, 0.7, 0.03);

        // Only players in the leader's world are checked; comparing squared distances avoids a
        // square root, so a radius of 12 compares against 144.
        for (Player player : leader.getWorld().getPlayers()) {
            if (player.equals(leader)) {
                continue;
            }
            if (player.getLocation().distanceSquared(leader.getLocation()) <= radiusSquared) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, durationTicks, 0, true, false, true));
            }
        }
    }

    public String prefix(String message) {
        return ChatColor.GOLD + "[Leaders] " + ChatColor.RESET + message;
    }
}
