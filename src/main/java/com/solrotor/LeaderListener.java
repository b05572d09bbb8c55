/*
 * Reacts to server events to apply the effects of leadership, bounties and the active decree,
 * reading every tuning value from the plugin config at the moment of the event. Joining refreshes
 * the stored name, restores the bounty glow and may greet the player with the current leader. A
 * death first settles any bounty and may then empty the throne. A player-dealt hit passes through
 * sanctuary, judgement, peace, leader bonus and storm steps in that order, and the first two
 * cancel and stop. Ore breaks under the prosperity decree can roll a bonus drop, experience and
 * treasury gain.
 */
package com.solrotor;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

public final class LeaderListener implements Listener {
    private final SolroTor plugin;
    private final LeadershipManager leadershipManager;
    private final RealmManager realmManager;
    private final AbilityService abilityService;

    public LeaderListener(SolroTor plugin, LeadershipManager leadershipManager, RealmManager realmManager, AbilityService abilityService) {
        this.plugin = plugin;
        this.leadershipManager = leadershipManager;
        this.realmManager = realmManager;
        this.abilityService = abilityService;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Runs before the announcement so a leader who rejoins under a new name is shown by that
        // name.
        leadershipManager.recordName(player);

        // A player with an open bounty glows again on every join; only completeBountyIfNeeded
        // switches the glow off.
        if (realmManager.getBounty(player.getUniqueId()) != null) {
            player.setGlowing(true);
        }

        if (!plugin.getConfig().getBoolean("leader.announce-on-join", true)) {
            return;
        }

        String leaderName = leadershipManager.getLeaderName();
        if (leaderName == null) {
            player.sendMessage(prefix(ChatColor.GRAY + "There is no elected leader. Use /leader vote <player>."));
            return;
        }

        player.sendMessage(prefix(ChatColor.YELLOW + "Current leader: " + ChatColor.WHITE + leaderName
                + ChatColor.GRAY + " | Decree: " + ChatColor.WHITE + realmManager.getDecree().key()));
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // The bounty is settled before the leader check, so any player's death can pay out, not
        // only the leader's.
        completeBountyIfNeeded(player);
        if (!leadershipManager.isLeader(player)) {
            return;
        }

        Bukkit.broadcastMessage(prefix(ChatColor.RED + "Leader " + player.getName() + " has fallen."));

        // Opt-in, false by default; besides the leader it also drops the rebels and resets the
        // decree to NONE.
        if (plugin.getConfig().getBoolean("leader.clear-on-death", false)) {
            leadershipManager.clearLeader();
            realmManager.clearRebels();
            realmManager.setDecree(RealmManager.Decree.NONE);
            Bukkit.broadcastMessage(prefix(ChatColor.GRAY + "The throne is empty. Start a new vote with /leader vote <player>."));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Projectile hits count as attacks by the player who shot them; mobs and non-player
        // shooters give null and skip every player-specific step below.
        Player attacker = attackingPlayer(event.getDamager());
        Entity damaged = event.getEntity();

        // Sanctuary is checked first and returns, so a protected victim takes no damage and no
        // multiplier runs; a player hitting themselves, such as with their own arrow, is not
        // blocked.
        if (attacker != null && damaged instanceof Player victim && !attacker.equals(victim)
                && abilityService.isInSanctuary(victim.getLocation())) {
            event.setCancelled(true);
            attacker.sendMessage(prefix(ChatColor.AQUA + "Sanctuary prevents PvP here."));
            victim.getWorld().spawnParticle(Particle.END_ROD, victim.getLocation().add(0.0, 1.0, 0.0), 18,
                    0.5, 0.5, 0.5, 0.04);
            return;
        }

        // A judged attacker can't hurt the leader at all; returning here also skips the peace and
        // leader modifiers.
        if (attacker != null && damaged instanceof Player victim
                && leadershipManager.isLeader(victim)
                && abilityService.isJudged(attacker.getUniqueId())) {
            event.setCancelled(true);
            attacker.sendMessage(prefix(ChatColor.DARK_PURPLE + "Judgement prevents you from harming the leader."));
            attacker.getWorld().spawnParticle(Particle.WITCH, attacker.getLocation().add(0.0, 1.0, 0.0), 20,
                    0.6, 0.6, 0.6, 0.03);
            attacker.getWorld().playSound(attacker.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.7F, 0.7F);
            return;
        }

        // Peace does not return, so a leader's bonus is then applied to the reduced value: 10
        // damage times 0.6 gives 6, and a 10% leader bonus makes 6.6. The multiplier is clamped to
        // 0 to 1.
        if (attacker != null && damaged instanceof Player
                && realmManager.getDecree() == RealmManager.Decree.PEACE) {
            double multiplier = Math.max(0.0, Math.min(1.0,
                    plugin.getConfig().getDouble("decrees.peace.pvp-damage-multiplier", 0.60)));
            event.setDamage(event.getDamage() * multiplier);
            damaged.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, damaged.getLocation().add(0.0, 1.0, 0.0), 8,
                    0.4, 0.4, 0.4, 0.03);
        }

        // Everything below applies only to hits dealt by the leader, against any entity, mobs
        // included.
        if (attacker == null || !leadershipManager.isLeader(attacker)) {
            return;
        }

        // Bonuses add as percentages before multiplying: the default 10 plus war's 15 gives 25%,
        // turning 8 damage into 10. Negative settings are floored at 0.
        double bonusPercent = Math.max(0.0, plugin.getConfig().getDouble("leader.attack-damage-bonus-percent", 10.0));
        if (realmManager.getDecree() == RealmManager.Decree.WAR) {
            bonusPercent += Math.max(0.0,
                    plugin.getConfig().getDouble("decrees.war.leader-extra-damage-percent", 15.0));
        }
        if (bonusPercent > 0.0) {
            event.setDamage(event.getDamage() * (1.0 + (bonusPercent / 100.0)));
        }

        // The spark adds flat damage after the percentage bonus, so it is not scaled by it;
        // strikeLightningEffect only shows the strike and deals no damage itself.
        if (realmManager.getDecree() == RealmManager.Decree.STORM) {
            double chance = Math.max(0.0, Math.min(1.0,
                    plugin.getConfig().getDouble("decrees.storm.leader-spark-chance", 0.18)));
            // nextDouble lies in 0 inclusive to 1 exclusive, so a chance of 0 never sparks, 1
            // always does, and 0.18 sparks about 18% of hits.
            if (ThreadLocalRandom.current().nextDouble() < chance) {
                damaged.getWorld().strikeLightningEffect(damaged.getLocation());
                event.setDamage(event.getDamage() + Math.max(0.0,
                        plugin.getConfig().getDouble("decrees.storm.spark-damage", 2.0)));
            }
        }

        // Marks every leader hit, whether or not a spark fired.
        damaged.getWorld().spawnParticle(Particle.CRIT, damaged.getLocation().add(0.0, 1.0, 0.0), 12,
                0.4, 0.4, 0.4, 0.1);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // ignoreCancelled means breaks already blocked by another plugin never reach this reward.
        if (realmManager.getDecree() != RealmManager.Decree.PROSPERITY) {
            return;
        }
        if (!isOre(event.getBlock().getType())) {
            return;
        }
        double chance = Math.max(0.0, Math.min(1.0,
                plugin.getConfig().getDouble("decrees.prosperity.bonus-drop-chance", 0.08)));
        // A roll at or above the chance fails, so a chance of 0 never grants a bonus.
        if (ThreadLocalRandom.current().nextDouble() >= chance) {
            return;
        }
        Material material = configuredMaterial("decrees.prosperity.bonus-material", Material.EMERALD);
        // The amount is at least 1, while experience and treasury are floored at 0 so a zero or
        // negative setting turns them off.
        int amount = Math.max(1, plugin.getConfig().getInt("decrees.prosperity.bonus-amount", 1));
        int experience = Math.max(0, plugin.getConfig().getInt("decrees.prosperity.bonus-experience", 3));
        int treasuryBonus = Math.max(0, plugin.getConfig().getInt("decrees.prosperity.treasury-on-bonus", 1));

        // Dropped at the block alongside the normal drops, which the event leaves untouched.
        event.getBlock().getWorld().dropItemNaturally(event.getBlock().getLocation(), new ItemStack(material, amount));
        if (experience > 0) {
            event.getPlayer().giveExp(experience);
        }
        if (treasuryBonus > 0) {
            realmManager.addTreasury(treasuryBonus);
        }
        event.getPlayer().sendMessage(prefix(ChatColor.GREEN + "Prosperity blessed your mining with "
                + amount + " " + material.name().toLowerCase(Locale.ROOT) + "."));
    }

    /**
     * Pays only when a bounty exists and another player is credited with the kill; suicide or a
     * death with no killing player leaves the bounty in place.
     */
    private void completeBountyIfNeeded(Player target) {
        RealmManager.Bounty bounty = realmManager.getBounty(target.getUniqueId());
        Player killer = target.getKiller();
        if (bounty == null || killer == null || killer.equals(target)) {
            return;
        }
        // The bounty is removed and the glow cleared before rewards go out.
        realmManager.removeBounty(target.getUniqueId());
        target.setGlowing(false);

        Material rewardMaterial = configuredMaterial("realm.bounty.reward-material", Material.EMERALD);
        // A bounty reward below 1 is raised to 1 item.
        int rewardAmount = Math.max(1, bounty.reward());
        giveItems(killer, rewardMaterial, rewardAmount);

        int experience = Math.max(0, plugin.getConfig().getInt("realm.bounty.reward-experience", 50));
        if (experience > 0) {
            killer.giveExp(experience);
        }

        killer.getWorld().playSound(killer.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 1.1F);
        Bukkit.broadcastMessage(prefix(ChatColor.GOLD + killer.getName() + " claimed the bounty on "
                + target.getName() + " for " + rewardAmount + " " + rewardMaterial.name().toLowerCase(Locale.ROOT)
                + "."));
    }

    /**
     * Splits the amount into full stacks: 150 emeralds with a stack size of 64 go in as 64, 64 and
     * 22. addItem returns whatever didn't fit, and those items drop at the player's feet.
     */
    private void giveItems(Player player, Material material, int amount) {
        int remaining = amount;
        while (remaining > 0) {
            int stackAmount = Math.min(remaining, material.getMaxStackSize());
            ItemStack stack = new ItemStack(material, stackAmount);
            player.getInventory().addItem(stack).values()
                    .forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
            remaining -= stackAmount;
        }
    }

    private boolean isOre(Material material) {
        String name = material.name();
        // Matching the name suffix catches every ore variant, such as deepslate and nether ores;
        // ancient debris is added because its name lacks the suffix.
        return name.endsWith("_ORE") || material == Material.ANCIENT_DEBRIS;
    }

    private Material configuredMaterial(String path, Material fallback) {
        String configured = plugin.getConfig().getString(path, fallback.name());
        // An unknown name, or a material that can't exist as an item, falls back to the given
        // default.
        Material material = configured == null ? null : Material.matchMaterial(configured);
        return material == null || !material.isItem() ? fallback : material;
    }

    private Player attackingPlayer(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        // A projectile counts only when its shooter is a player.
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player player) {
            return player;
        }
        return null;
    }

    private String prefix(String message) {
        return ChatColor.GOLD + "[Leaders] " + ChatColor.RESET + message;
    }
}
