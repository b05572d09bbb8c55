/*
 * Carries out the leader's abilities as effects on players and the world: lightning, cages, buffs,
 * debuffs, teleports, feasts, sacrifices, sanctuaries and proclamations. Each public ability
 * method follows the same order: permission or config guards, then tryConsumeCooldown, then the
 * effects, then a broadcast, and it returns true only when the ability actually ran. Timed
 * outcomes are handed to the Bukkit scheduler, and three pieces of state record what is still in
 * effect: active prisons, judgement expiry times and sanctuary zones. isJudged and isInSanctuary
 * expose that state to other code, and cleanup tears all of it down.
 */
package com.solrotor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class AbilityService {
    private final SolroTor plugin;
    private final CooldownManager cooldowns;
    private final RealmManager realmManager;
    /**
     * Active cages keyed by the imprisoned player's UUID; at most one cage per player, because
     * imprison releases any existing one before storing a new one.
     */
    private final Map<UUID, ActivePrison> prisons = new HashMap<>();
    /**
     * Wall-clock expiry in milliseconds for each judged player; entries that have expired are
     * removed lazily by isJudged or explicitly by pardon and cleanup.
     */
    private final Map<UUID, Long> judgedUntil = new HashMap<>();
    /**
     * Live sanctuary zones; expired entries are removed by pulseSanctuary,
     * cleanupExpiredSanctuaries or cleanup, and each removal path cancels the zone's timer.
     */
    private final List<ActiveSanctuary> sanctuaries = new ArrayList<>();

    public AbilityService(SolroTor plugin, CooldownManager cooldowns, RealmManager realmManager) {
        this.plugin = plugin;
        this.cooldowns = cooldowns;
        this.realmManager = realmManager;
    }

    /**
     * The exemption check runs before the cooldown, so trying to strike a protected target doesn't
     * spend the leader's cooldown.
     */
    public boolean lightning(Player leader, Player target) {
        if (target.hasPermission("solrotor.exempt.lightning")) {
            leader.sendMessage(prefix(ChatColor.RED + target.getName() + " is protected from lightning."));
            return false;
        }
        int cooldown = plugin.getConfig().getInt("abilities.lightning.cooldown-seconds", 60);
        if (!tryConsumeCooldown(leader, "lightning", cooldown)) {
            return false;
        }

        Location location = target.getLocation();
        World world = target.getWorld();
        // strikeLightningEffect is visual only and deals no damage, so the damage and fire below
        // are applied by hand and stay under config control.
        world.strikeLightningEffect(location);
        // Location.add mutates the location in place, so the next lines fetch a fresh getLocation
        // instead of reusing this one.
        world.spawnParticle(Particle.ELECTRIC_SPARK, location.add(0, 1, 0), 90, 1.0, 1.0, 1.0, 0.25);
        world.spawnParticle(Particle.FLASH, target.getLocation().add(0, 1, 0), 1, 0.0, 0.0, 0.0, 0.0);
        world.playSound(target.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.0F, 1.0F);

        double damage = Math.max(0.0, plugin.getConfig().getDouble("abilities.lightning.damage-amount", 8.0));
        if (damage > 0.0) {
            // Passing the leader as the damage source credits the hit to the leader rather than to
            // an anonymous cause.
            target.damage(damage, leader);
        }
        int igniteSeconds = Math.max(0, plugin.getConfig().getInt("abilities.lightning.ignite-seconds", 4));
        if (igniteSeconds > 0) {
            // Keeps whichever burn is longer, so an already burning target is never shortened;
            // with the default 4 seconds this sets at least 80 ticks.
            target.setFireTicks(Math.max(target.getFireTicks(), igniteSeconds * 20));
        }

        Bukkit.broadcastMessage(prefix(ChatColor.YELLOW + leader.getName() + " called lightning down on " + target.getName() + "."));
        return true;
    }

    public boolean imprison(Player leader, Player target) {
        if (target.hasPermission("solrotor.exempt.imprison")) {
            leader.sendMessage(prefix(ChatColor.RED + target.getName() + " is protected from imprisonment."));
            return false;
        }
        int cooldown = plugin.getConfig().getInt("abilities.imprison.cooldown-seconds", 120);
        if (!tryConsumeCooldown(leader, "imprison", cooldown)) {
            return false;
        }

        // Removes and unschedules any previous cage first; otherwise the put below would overwrite
        // the old entry and leave its blocks and timer orphaned.
        releasePrison(target.getUniqueId(), false);

        Material material = prisonMaterial();
        List<Location> blocks = buildPrison(target, material);
        // Clamped to at least one second so the potions and release timer always have a positive
        // length; 45 seconds becomes 900 ticks.
        int duration = Math.max(1, plugin.getConfig().getInt("abilities.imprison.duration-seconds", 45));
        // Amplifier 2 means Slowness III and Mining Fatigue III, which slows the target and makes
        // it harder to break out of the cage.
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, duration * 20, 2, true, true, true));
        target.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, duration * 20, 2, true, true, true));
        target.getWorld().spawnParticle(Particle.SMOKE, target.getLocation().add(0, 1, 0), 45, 1.0, 0.8, 1.0, 0.04);
        target.getWorld().playSound(target.getLocation(), Sound.BLOCK_IRON_DOOR_CLOSE, 1.0F, 0.7F);

        // The release timer passes announce=true, which tells releasePrison it is running inside
        // this very task and must not cancel it.
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> releasePrison(target.getUniqueId(), true), duration * 20L);
        prisons.put(target.getUniqueId(), new ActivePrison(blocks, material, task));

        Bukkit.broadcastMessage(prefix(ChatColor.YELLOW + leader.getName() + " imprisoned " + target.getName() + " for " + duration + " seconds."));
        return true;
    }

    public boolean rally(Player leader) {
        int cooldown = plugin.getConfig().getInt("abilities.rally.cooldown-seconds", 180);
        if (!tryConsumeCooldown(leader, "rally", cooldown)) {
            return false;
        }
        // Radius is floored at 1 block and compared in squared form, which avoids a square root
        // per player; 20 blocks gives 400.
        double radius = Math.max(1.0, plugin.getConfig().getDouble("abilities.rally.radius", 20.0));
        double squaredRadius = radius * radius;
        int durationTicks = Math.max(1, plugin.getConfig().getInt("abilities.rally.duration-seconds", 30)) * 20;
        int affected = 0;

        // The leader is not excluded, so the caster is always counted and buffed along with
        // everyone nearby.
        for (Player player : leader.getWorld().getPlayers()) {
            if (player.getLocation().distanceSquared(leader.getLocation()) > squaredRadius) {
                continue;
            }
            player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, durationTicks, 1, true, true, true));
            player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, durationTicks, 0, true, true, true));
            player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, durationTicks, 0, true, true, true));
            player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, durationTicks, 1, true, true, true));
            player.getWorld().spawnParticle(Particle.END_ROD, player.getLocation().add(0, 1, 0), 25, 0.8, 0.8, 0.8, 0.05);
            affected++;
        }

        leader.getWorld().playSound(leader.getLocation(), Sound.ITEM_GOAT_HORN_SOUND_0, 1.0F, 1.0F);
        Bukkit.broadcastMessage(prefix(ChatColor.GREEN + leader.getName() + " rallied " + affected + " nearby player(s)."));
        return true;
    }

    public boolean judgement(Player leader, Player target) {
        int cooldown = plugin.getConfig().getInt("abilities.judgement.cooldown-seconds", 90);
        if (!tryConsumeCooldown(leader, "judgement", cooldown)) {
            return false;
        }
        int duration = Math.max(1, plugin.getConfig().getInt("abilities.judgement.duration-seconds", 20));
        int durationTicks = duration * 20;
        // The expiry is stored in milliseconds, separately from the tick-based potions, so
        // isJudged can answer without inspecting effects; 20 seconds means now plus 20000.
        judgedUntil.put(target.getUniqueId(), System.currentTimeMillis() + duration * 1000L);

        target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, durationTicks, 0, true, true, true));
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, durationTicks, 1, true, true, true));
        target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, durationTicks, 1, true, true, true));
        target.getWorld().spawnParticle(Particle.WITCH, target.getLocation().add(0, 1, 0), 70, 1.0, 0.9, 1.0, 0.05);
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ILLUSIONER_CAST_SPELL, 1.0F, 0.8F);
        Bukkit.broadcastMessage(prefix(ChatColor.LIGHT_PURPLE + leader.getName() + " placed judgement on " + target.getName() + "."));
        return true;
    }

    public boolean pardon(Player leader, Player target) {
        int cooldown = plugin.getConfig().getInt("abilities.pardon.cooldown-seconds", 60);
        if (!tryConsumeCooldown(leader, "pardon", cooldown)) {
            return false;
        }
        target.setFireTicks(0);
        // Iterates over a copy because removePotionEffect changes the player's active effects
        // during the loop.
        for (PotionEffect effect : new ArrayList<>(target.getActivePotionEffects())) {
            if (isNegativeEffect(effect.getType())) {
                target.removePotionEffect(effect.getType());
            }
        }
        // Clears both judgement and rebel status, so a pardon undoes the realm-side marks as well
        // as the potion debuffs.
        judgedUntil.remove(target.getUniqueId());
        realmManager.removeRebel(target.getUniqueId());
        target.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, target.getLocation().add(0, 1, 0), 45, 0.8, 0.8, 0.8, 0.05);
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8F, 1.4F);
        Bukkit.broadcastMessage(prefix(ChatColor.AQUA + leader.getName() + " pardoned " + target.getName() + "."));
        return true;
    }

    public boolean sacrifice(Player leader, Player target) {
        // Guards are checked in order of cost: config switch, target exemption, self-targeting,
        // and only then the long cooldown.
        if (!plugin.getConfig().getBoolean("sacrifice.enabled", true)) {
            leader.sendMessage(prefix(ChatColor.RED + "Sacrifice is disabled in the config."));
            return false;
        }
        if (target.hasPermission("solrotor.exempt.sacrifice")) {
            leader.sendMessage(prefix(ChatColor.RED + target.getName() + " is protected from sacrifice."));
            return false;
        }
        if (!plugin.getConfig().getBoolean("sacrifice.allow-target-leader", false)
                && target.getUniqueId().equals(leader.getUniqueId())) {
            leader.sendMessage(prefix(ChatColor.RED + "The leader cannot sacrifice themselves."));
            return false;
        }
        int cooldown = plugin.getConfig().getInt("sacrifice.cooldown-seconds", 900);
        if (!tryConsumeCooldown(leader, "sacrifice", cooldown)) {
            return false;
        }

        // A warning of 0 lets the ritual complete on the next scheduler run, while the glow and
        // slowness still last at least 1 second (20 ticks).
        int warningSeconds = Math.max(0, plugin.getConfig().getInt("sacrifice.warning-seconds", 8));
        target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, Math.max(1, warningSeconds) * 20, 0, true, true, true));
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, Math.max(1, warningSeconds) * 20, 4, true, true, true));
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.8F, 0.8F);
        target.getWorld().spawnParticle(Particle.DRAGON_BREATH, target.getLocation().add(0, 1, 0), 100, 1.0, 1.0, 1.0, 0.04);

        Bukkit.broadcastMessage(prefix(ChatColor.DARK_RED + leader.getName() + " has chosen " + target.getName()
                + " as the sacrifice. The ritual completes in " + warningSeconds + " seconds."));

        // Only the leader's name and the target's UUID are captured; completeSacrifice resolves
        // the target again when the timer fires, so a target who left is detected rather than
        // acted on.
        Bukkit.getScheduler().runTaskLater(plugin, () -> completeSacrifice(leader.getName(), target.getUniqueId()), warningSeconds * 20L);
        return true;
    }

    public boolean exile(Player leader, Player target) {
        if (target.hasPermission("solrotor.exempt.exile")) {
            leader.sendMessage(prefix(ChatColor.RED + target.getName() + " is protected from exile."));
            return false;
        }
        int cooldown = plugin.getConfig().getInt("abilities.exile.cooldown-seconds", 240);
        if (!tryConsumeCooldown(leader, "exile", cooldown)) {
            return false;
        }

        // The destination is measured from the leader's position, not the target's, and lies in
        // the leader's world.
        Location destination = randomExileLocation(leader.getLocation());
        target.getWorld().spawnParticle(Particle.PORTAL, target.getLocation().add(0, 1, 0), 90, 0.7, 0.9, 0.7, 0.12);
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0F, 0.75F);
        // The portal particles are spawned before and after the teleport, giving one burst at the
        // departure point and one at the arrival point.
        target.teleport(destination);
        target.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 160, 0, true, true, true));
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 160, 1, true, true, true));
        target.getWorld().spawnParticle(Particle.PORTAL, target.getLocation().add(0, 1, 0), 90, 0.7, 0.9, 0.7, 0.12);
        Bukkit.broadcastMessage(prefix(ChatColor.DARK_AQUA + leader.getName() + " exiled " + target.getName() + " into the wilderness."));
        return true;
    }

    public boolean sanctuary(Player leader) {
        int cooldown = plugin.getConfig().getInt("abilities.sanctuary.cooldown-seconds", 240);
        if (!tryConsumeCooldown(leader, "sanctuary", cooldown)) {
            return false;
        }
        // Expired zones are pruned before a new one is added, so repeated casts don't build up
        // dead entries.
        cleanupExpiredSanctuaries();
        double radius = Math.max(2.0, plugin.getConfig().getDouble("abilities.sanctuary.radius", 10.0));
        // Radius is floored at 2 blocks and duration at 5 seconds.
        int duration = Math.max(5, plugin.getConfig().getInt("abilities.sanctuary.duration-seconds", 45));
        ActiveSanctuary sanctuary =
                new ActiveSanctuary(leader.getLocation().clone(), radius, System.currentTimeMillis() + duration * 1000L);
        // The timer starts after the object exists because its lambda refers to the sanctuary; it
        // fires immediately and then every 30 ticks (1.5 seconds) until pulseSanctuary sees the
        // end time.
        sanctuary.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> pulseSanctuary(sanctuary), 0L, 30L);
        sanctuaries.add(sanctuary);
        Bukkit.broadcastMessage(prefix(ChatColor.AQUA + leader.getName() + " declared a sanctuary for " + duration + " seconds."));
        return true;
    }

    public boolean warcry(Player leader) {
        int cooldown = plugin.getConfig().getInt("abilities.warcry.cooldown-seconds", 120);
        if (!tryConsumeCooldown(leader, "warcry", cooldown)) {
            return false;
        }

        double radius = Math.max(1.0, plugin.getConfig().getDouble("abilities.warcry.radius", 10.0));
        double damage = Math.max(0.0, plugin.getConfig().getDouble("abilities.warcry.damage-amount", 3.0));
        double horizontalKnockback = Math.max(0.0, plugin.getConfig().getDouble("abilities.warcry.knockback", 1.2));
        double radiusSquared = radius * radius;
        int affected = 0;

        for (Player target : leader.getWorld().getPlayers()) {
            // Unlike rally, the leader is skipped, so the warcry only hits others within the
            // radius.
            if (target.equals(leader) || target.getLocation().distanceSquared(leader.getLocation()) > radiusSquared) {
                continue;
            }
            if (damage > 0.0) {
                target.damage(damage, leader);
            }
            Vector push = target.getLocation().toVector().subtract(leader.getLocation().toVector());
            // Skips the push when the two players are almost at the same spot, because normalizing
            // a near-zero vector gives no usable direction.
            if (push.lengthSquared() > 0.01) {
                // The Y value from the normalized vector is replaced with a fixed upward 0.45.
                // Example: target offset (3,0,4) normalizes to (0.6,0,0.8), and times 1.2 gives
                // velocity (0.72,0.45,0.96).
                target.setVelocity(push.normalize().multiply(horizontalKnockback).setY(0.45));
            }
            target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 140, 0, true, true, true));
            target.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0, 1, 0), 24, 0.7, 0.7, 0.7, 0.12);
            affected++;
        }

        leader.getWorld().playSound(leader.getLocation(), Sound.ITEM_GOAT_HORN_SOUND_1, 1.4F, 0.8F);
        Bukkit.broadcastMessage(prefix(ChatColor.RED + leader.getName() + " unleashed a warcry on " + affected + " player(s)."));
        return true;
    }

    public boolean beacon(Player leader) {
        int cooldown = plugin.getConfig().getInt("abilities.beacon.cooldown-seconds", 180);
        if (!tryConsumeCooldown(leader, "beacon", cooldown)) {
            return false;
        }

        double radius = Math.max(1.0, plugin.getConfig().getDouble("abilities.beacon.radius", 18.0));
        // Duration is floored at 5 seconds; the default 35 seconds becomes 700 ticks of Haste II,
        // Jump Boost II and Fire Resistance.
        int durationTicks = Math.max(5, plugin.getConfig().getInt("abilities.beacon.duration-seconds", 35)) * 20;
        int affected = 0;

        for (Player player : leader.getWorld().getPlayers()) {
            if (player.getLocation().distanceSquared(leader.getLocation()) > radius * radius) {
                continue;
            }

            player.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, durationTicks, 1, true, true, true));
            player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, durationTicks, 1, true, true, true));
            player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, durationTicks, 0, true, true, true));
            player.getWorld().spawnParticle(Particle.ENCHANT, player.getLocation().add(0, 1, 0), 40, 0.7, 1.0, 0.7, 0.12);
            affected++;
        }

        leader.getWorld().playSound(leader.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.2F, 1.0F);
        Bukkit.broadcastMessage(prefix(ChatColor.LIGHT_PURPLE + leader.getName() + " raised a royal beacon for "
                + affected + " player(s)."));
        return true;
    }

    public boolean feast(Player leader) {
        int tributeCost = Math.max(0, plugin.getConfig().getInt("realm.feast.treasury-cost", 12));
        // The treasury is checked before the cooldown, so a treasury that is short doesn't cost
        // the leader a cooldown.
        if (realmManager.getTreasury() < tributeCost) {
            leader.sendMessage(prefix(ChatColor.RED + "The treasury has " + realmManager.getTreasury()
                    + "/" + tributeCost + " tribute for a feast."));
            return false;
        }

        int cooldown = plugin.getConfig().getInt("abilities.feast.cooldown-seconds", 180);
        if (!tryConsumeCooldown(leader, "feast", cooldown)) {
            return false;
        }

        // spendTreasury's result is checked again rather than relying on the earlier balance
        // check.
        if (!realmManager.spendTreasury(tributeCost)) {
            leader.sendMessage(prefix(ChatColor.RED + "The treasury could not pay for the feast."));
            return false;
        }

        double radius = Math.max(1.0, plugin.getConfig().getDouble("abilities.feast.radius", 20.0));
        double healAmount = Math.max(0.0, plugin.getConfig().getDouble("abilities.feast.heal-amount", 6.0));
        int affected = 0;

        for (Player player : leader.getWorld().getPlayers()) {
            if (player.getLocation().distanceSquared(leader.getLocation()) > radius * radius) {
                continue;
            }

            // Food is set to the full 20, and saturation is only ever raised to 8, never lowered.
            player.setFoodLevel(20);
            player.setSaturation(Math.max(player.getSaturation(), 8.0F));
            if (healAmount > 0.0) {
                // Healing is capped at max health; with 18/20 health and the default 6 the result
                // is 20, not 24.
                player.setHealth(Math.min(player.getMaxHealth(), player.getHealth() + healAmount));
            }
            // 160 ticks is 8 seconds of Regeneration II.
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 160, 1, true, true, true));
            player.getWorld().spawnParticle(Particle.HEART, player.getLocation().add(0, 1.2, 0), 12, 0.6, 0.6, 0.6, 0.03);
            affected++;
        }

        leader.getWorld().playSound(leader.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0F, 1.2F);
        Bukkit.broadcastMessage(prefix(ChatColor.GREEN + leader.getName() + " spent " + tributeCost
                + " tribute on a feast for " + affected + " player(s)."));
        return true;
    }

    public boolean summon(Player leader, Player target) {
        if (target.hasPermission("solrotor.exempt.summon")) {
            leader.sendMessage(prefix(ChatColor.RED + target.getName() + " is protected from summons."));
            return false;
        }

        int cooldown = plugin.getConfig().getInt("abilities.summon.cooldown-seconds", 180);
        if (!tryConsumeCooldown(leader, "summon", cooldown)) {
            return false;
        }

        int delaySeconds = Math.max(0, plugin.getConfig().getInt("abilities.summon.delay-seconds", 5));
        target.sendMessage(prefix(ChatColor.LIGHT_PURPLE + leader.getName() + " is summoning you in "
                + delaySeconds + " seconds."));
        // A delay of 0 still shows a glow for 1 second, because the tick count is taken from
        // max(1, delay).
        target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, Math.max(1, delaySeconds) * 20, 0, true, true, true));
        target.getWorld().spawnParticle(Particle.PORTAL, target.getLocation().add(0, 1, 0), 60, 0.8, 0.8, 0.8, 0.12);

        // The scheduled task captures the Player objects, so the online and death checks below run
        // when it fires, and the summon is skipped silently if either player has left or the
        // target is dead.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!leader.isOnline() || !target.isOnline() || target.isDead()) {
                return;
            }
            // The target is moved to the leader's position at the moment the task runs, not where
            // the leader stood when the summon was cast.
            target.teleport(leader.getLocation());
            target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0F, 1.2F);
            target.getWorld().spawnParticle(Particle.PORTAL, target.getLocation().add(0, 1, 0), 80, 0.8, 0.8, 0.8, 0.12);
            Bukkit.broadcastMessage(prefix(ChatColor.LIGHT_PURPLE + target.getName() + " was summoned to "
                    + leader.getName() + "."));
        }, delaySeconds * 20L);
        return true;
    }

    public boolean loyalty(Player leader, Player target) {
        int cooldown = plugin.getConfig().getInt("abilities.loyalty.cooldown-seconds", 90);
        if (!tryConsumeCooldown(leader, "loyalty", cooldown)) {
            return false;
        }

        int durationTicks = Math.max(5, plugin.getConfig().getInt("abilities.loyalty.duration-seconds", 60)) * 20;
        // Loyalty clears rebel status like pardon, but it leaves judgement and existing debuffs in
        // place.
        realmManager.removeRebel(target.getUniqueId());
        target.addPotionEffect(new PotionEffect(PotionEffectType.HERO_OF_THE_VILLAGE, durationTicks, 0, true, true, true));
        target.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, durationTicks, 0, true, true, true));
        target.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, durationTicks, 0, true, true, true));
        target.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, target.getLocation().add(0, 1, 0), 55, 0.8, 0.8, 0.8, 0.05);
        target.getWorld().playSound(target.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8F, 1.2F);

        Bukkit.broadcastMessage(prefix(ChatColor.GREEN + leader.getName() + " granted royal favor to "
                + target.getName() + "."));
        return true;
    }

    public boolean crown(Player leader) {
        int cooldown = plugin.getConfig().getInt("abilities.crown.cooldown-seconds", 30);
        if (!tryConsumeCooldown(leader, "crown", cooldown)) {
            return false;
        }

        ItemStack crown = new ItemStack(Material.GOLDEN_HELMET);
        ItemMeta meta = crown.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.GOLD + "Leader's Crown");
            meta.setLore(List.of(ChatColor.GRAY + "A symbol of elected authority.",
                    ChatColor.DARK_GRAY + "Wear it loudly."));
            crown.setItemMeta(meta);
        }
        // addItem returns the stacks that didn't fit, and those are dropped at the leader's feet,
        // so the crown is never lost when the inventory is full.
        leader.getInventory().addItem(crown).values().forEach(item -> leader.getWorld()
                .dropItemNaturally(leader.getLocation(), item));
        leader.getWorld().playSound(leader.getLocation(), Sound.ITEM_ARMOR_EQUIP_GOLD, 1.0F, 1.0F);
        leader.sendMessage(prefix(ChatColor.GOLD + "A crown has been placed in your inventory."));
        return true;
    }

    public boolean proclaim(Player leader, String message) {
        // A null or blank message is rejected before the cooldown, so a usage mistake costs
        // nothing.
        if (message == null || message.isBlank()) {
            leader.sendMessage(prefix(ChatColor.RED + "Usage: /leader proclaim <message>"));
            return false;
        }

        int cooldown = plugin.getConfig().getInt("abilities.proclaim.cooldown-seconds", 60);
        if (!tryConsumeCooldown(leader, "proclaim", cooldown)) {
            return false;
        }

        // The text is stripped of surrounding whitespace and '&' color codes are translated; the
        // title below strips the colors again and shows plain white text.
        String cleaned = ChatColor.translateAlternateColorCodes('&', message.strip());
        Bukkit.broadcastMessage(prefix(ChatColor.GOLD + leader.getName() + " proclaims: "
                + ChatColor.WHITE + cleaned));
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.5F, 1.4F);
            // Title timings are in ticks: a 10 fade-in, 60 on screen and 15 fade-out.
            player.sendTitle(ChatColor.GOLD + "Royal Proclamation",
                    ChatColor.WHITE + ChatColor.stripColor(cleaned), 10, 60, 15);
        }
        return true;
    }

    public boolean isJudged(UUID playerId) {
        // A player with no entry is not judged; an entry that has expired is deleted here on read,
        // and false is returned.
        Long until = judgedUntil.get(playerId);
        if (until == null) {
            return false;
        }
        if (until <= System.currentTimeMillis()) {
            judgedUntil.remove(playerId);
            return false;
        }
        return true;
    }

    public boolean isInSanctuary(Location location) {
        // Expired zones are pruned first, so a finished sanctuary never counts even if its timer
        // has not yet run.
        cleanupExpiredSanctuaries();
        World world = location.getWorld();
        if (world == null) {
            return false;
        }
        for (ActiveSanctuary sanctuary : sanctuaries) {
            // World UIDs are compared before distanceSquared, since Bukkit's distanceSquared
            // throws for locations in different worlds.
            if (!world.getUID().equals(sanctuary.center.getWorld().getUID())) {
                continue;
            }
            if (location.distanceSquared(sanctuary.center) <= sanctuary.radius * sanctuary.radius) {
                return true;
            }
        }
        return false;
    }

    public void cleanup() {
        // Iterates over a copy of the keys because releasePrison removes entries from prisons;
        // announce=false also cancels each pending release timer.
        for (UUID playerId : new ArrayList<>(prisons.keySet())) {
            releasePrison(playerId, false);
        }
        for (ActiveSanctuary sanctuary : sanctuaries) {
            if (sanctuary.task != null) {
                sanctuary.task.cancel();
            }
        }
        sanctuaries.clear();
        judgedUntil.clear();
    }

    /**
     * Returns true when the ability may run and has begun its cooldown, or false after telling the
     * player how long is left. An admin bypass skips both the check and the start of a cooldown.
     */
    public boolean tryConsumeCooldown(Player player, String ability, int seconds) {
        if (plugin.getConfig().getBoolean("cooldowns.admin-bypass", true) && player.hasPermission("solrotor.admin")) {
            return true;
        }
        long remainingMillis = cooldowns.getRemainingMillis(player.getUniqueId(), ability);
        if (remainingMillis > 0) {
            // Rounds up to whole seconds so any remaining time reads as at least 1; 1500 ms shows
            // 2 and 1000 ms shows 1.
            long remainingSeconds = (remainingMillis + 999) / 1000;
            player.sendMessage(prefix(ChatColor.RED + "That ability is on cooldown for " + remainingSeconds + " more seconds."));
            return false;
        }
        // A negative configured cooldown is clamped to 0.
        cooldowns.start(player.getUniqueId(), ability, Math.max(0, seconds));
        return true;
    }

    private List<Location> buildPrison(Player target, Material material) {
        Location base = target.getLocation();
        World world = target.getWorld();
        int baseX = base.getBlockX();
        int baseY = base.getBlockY();
        int baseZ = base.getBlockZ();
        List<Location> placed = new ArrayList<>();

        // The target is centered on its block first, so the cage encloses it evenly and it is not
        // clipped into a wall.
        target.teleport(new Location(world, baseX + 0.5, baseY, baseZ + 0.5, base.getYaw(), base.getPitch()));

        // Builds a 5x5 footprint four blocks high: layers 0 to 2 fill only the outer ring (16
        // columns each), and layer 3 is a full 25-block roof, giving at most 73 blocks.
        for (int y = 0; y <= 3; y++) {
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    boolean edge = Math.abs(x) == 2 || Math.abs(z) == 2;
                    boolean top = y == 3;
                    if (!edge && !top) {
                        continue;
                    }
                    Block block = world.getBlockAt(baseX + x, baseY + y, baseZ + z);
                    // Only air is replaced, and only replaced blocks are recorded, so release
                    // never removes terrain that was there before. Passing false for physics stops
                    // neighbors from updating while the cage is placed.
                    if (block.getType().isAir()) {
                        block.setType(material, false);
                        placed.add(block.getLocation());
                    }
                }
            }
        }
        return placed;
    }

    private void releasePrison(UUID playerId, boolean announce) {
        ActivePrison prison = prisons.remove(playerId);
        if (prison == null) {
            return;
        }
        // Called with announce=true only from the prison's own release timer, which is already
        // running and needs no cancel; every other caller cancels the pending release.
        if (!announce && prison.task() != null) {
            prison.task().cancel();
        }
        for (Location location : prison.blocks()) {
            Block block = location.getBlock();
            // A recorded block is cleared only if it still holds the cage material, so blocks that
            // players changed after placement are left alone.
            if (block.getType() == prison.material()) {
                block.setType(Material.AIR, false);
            }
        }
        if (announce) {
            // The announcement is skipped when the player is offline, but the blocks above are
            // removed either way.
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                player.sendMessage(prefix(ChatColor.GRAY + "Your prison has faded."));
                player.getWorld().playSound(player.getLocation(), Sound.BLOCK_IRON_DOOR_OPEN, 0.8F, 1.1F);
            }
        }
    }

    private void completeSacrifice(String leaderName, UUID targetId) {
        Player target = Bukkit.getPlayer(targetId);
        // The victim is resolved again by UUID because the ritual may complete seconds after it
        // was cast; a missing or already dead target aborts it publicly.
        if (target == null || target.isDead()) {
            Bukkit.broadcastMessage(prefix(ChatColor.GRAY + "The sacrifice failed because the victim is no longer present."));
            return;
        }
        if (plugin.getConfig().getBoolean("sacrifice.strike-lightning", true)) {
            target.getWorld().strikeLightningEffect(target.getLocation());
        }
        target.getWorld().spawnParticle(Particle.FLAME, target.getLocation().add(0, 1, 0), 140, 1.0, 1.0, 1.0, 0.08);
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1.0F, 0.7F);
        // Setting health to 0 kills the target directly, so the lightning above is purely visual.
        target.setHealth(0.0);
        Bukkit.broadcastMessage(prefix(ChatColor.DARK_RED + leaderName + " completed the sacrifice of " + target.getName() + "."));
    }

    private Location randomExileLocation(Location origin) {
        World world = origin.getWorld();
        // minRadius is at least 16 and maxRadius is at least minRadius + 1, so the nextInt bounds
        // below are always valid; with the defaults the distance is 250 to 900 inclusive.
        int minRadius = Math.max(16, plugin.getConfig().getInt("abilities.exile.min-radius", 250));
        int maxRadius = Math.max(minRadius + 1, plugin.getConfig().getInt("abilities.exile.max-radius", 900));
        ThreadLocalRandom random = ThreadLocalRandom.current();

        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = random.nextDouble(0.0, Math.PI * 2.0);
            int distance = random.nextInt(minRadius, maxRadius + 1);
            int x = origin.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
            int z = origin.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
            // Stands on the top block at that column, clamped to two blocks inside the world's
            // height limits.
            int y = Math.max(world.getMinHeight() + 2, Math.min(world.getMaxHeight() - 2, world.getHighestBlockYAt(x, z) + 1));
            Location candidate = new Location(world, x + 0.5, y, z + 0.5, origin.getYaw(), origin.getPitch());
            // A spot is accepted only when both the feet and head blocks are passable; up to 24
            // random spots are tried.
            if (candidate.getBlock().isPassable() && candidate.clone().add(0, 1, 0).getBlock().isPassable()) {
                return candidate;
            }
        }
        // If every attempt fails, the target is placed maxRadius blocks east of the origin at the
        // origin's height, without any passability check.
        return origin.clone().add(maxRadius, 0, 0);
    }

    private void pulseSanctuary(ActiveSanctuary sanctuary) {
        // Expiry is checked on every pulse, so the zone and its timer end within one 30-tick
        // period after endsAt.
        if (System.currentTimeMillis() >= sanctuary.endsAt) {
            sanctuaries.remove(sanctuary);
            if (sanctuary.task != null) {
                sanctuary.task.cancel();
            }
            return;
        }

        World world = sanctuary.center.getWorld();
        if (world == null) {
            return;
        }
        double radius = sanctuary.radius;
        // Draws 28 evenly spaced particles around the edge, a step of 2π/28 radians, slightly
        // above the center's height.
        for (int point = 0; point < 28; point++) {
            double angle = (Math.PI * 2.0 / 28.0) * point;
            Location particleLocation = sanctuary.center.clone().add(Math.cos(angle) * radius, 0.25, Math.sin(angle) * radius);
            world.spawnParticle(Particle.END_ROD, particleLocation, 1, 0.0, 0.0, 0.0, 0.0);
        }
        world.playSound(sanctuary.center, Sound.BLOCK_BEACON_POWER_SELECT, 0.2F, 1.8F);
    }

    private void cleanupExpiredSanctuaries() {
        // Uses an explicit iterator so entries can be removed safely while the list is being
        // walked.
        Iterator<ActiveSanctuary> iterator = sanctuaries.iterator();
        long now = System.currentTimeMillis();
        while (iterator.hasNext()) {
            ActiveSanctuary sanctuary = iterator.next();
            if (sanctuary.endsAt > now) {
                continue;
            }
            if (sanctuary.task != null) {
                sanctuary.task.cancel();
            }
            iterator.remove();
        }
    }

    private Material prisonMaterial() {
        String configured = plugin.getConfig().getString("abilities.imprison.material", "IRON_BARS");
        // Unknown names and non-block materials both fall back to iron bars, so the cage is always
        // made of something placeable.
        Material material = configured == null ? null : Material.matchMaterial(configured);
        if (material == null || !material.isBlock()) {
            return Material.IRON_BARS;
        }
        return material;
    }

    private boolean isNegativeEffect(PotionEffectType type) {
        // Types are compared by identity against a fixed set of ten effects that pardon strips;
        // any type not listed here is kept.
        return type == PotionEffectType.BLINDNESS
                || type == PotionEffectType.DARKNESS
                || type == PotionEffectType.HUNGER
                || type == PotionEffectType.MINING_FATIGUE
                || type == PotionEffectType.NAUSEA
                || type == PotionEffectType.POISON
                || type == PotionEffectType.SLOWNESS
                || type == PotionEffectType.UNLUCK
                || type == PotionEffectType.WEAKNESS
                || type == PotionEffectType.WITHER;
    }

    private String prefix(String message) {
        return ChatColor.GOLD + "[Leaders] " + ChatColor.RESET + message;
    }

    /**
     * Holds the placed block locations, the material that was used (checked again on release) and
     * the scheduled release task.
     */
    private record ActivePrison(List<Location> blocks, Material material, BukkitTask task) {
    }

    private static final class ActiveSanctuary {
        private final Location center;
        private final double radius;
        private final long endsAt;
        /**
         * Not final because it is assigned after construction: the timer's lambda needs the
         * sanctuary instance to exist first.
         */
        private BukkitTask task;

        private ActiveSanctuary(Location center, double radius, long endsAt) {
            this.center = center;
            this.radius = radius;
            this.endsAt = endsAt;
        }
    }
}
