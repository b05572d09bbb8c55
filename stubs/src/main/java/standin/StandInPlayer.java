// stubs/: part of the plain stand-in for a Minecraft server; a player joined from a console line.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

final class StandInPlayer extends StandInEntity implements Player {
    private static final double MAX_HEALTH = 20.0;

    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Inventory inventory = new Inventory();
    private boolean online = true;
    private double health = MAX_HEALTH;
    private int foodLevel = 20;
    private float saturation = 5.0F;
    private int exp;
    private Player killer;

    StandInPlayer(StandInServer server, UUID id, String name, Location spawn) {
        super(server, id, name, spawn);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void quit() {
        online = false;
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(this, node);
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        // Always replaces and returns true here; the game keeps a stronger or longer effect of the
        // same type over a weaker one.
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    @Override
    public void damage(double amount, Entity source) {
        server.damage(this, source, amount);
    }

    /** Damage that no handler cancelled; at 0 health the player dies with the given killer. */
    void hurt(double amount, Player by) {
        health = Math.max(0.0, health - amount);
        server.print(String.format(Locale.ROOT, "[damage] %s took %.1f, health %.1f", getName(), amount, health));
        if (health <= 0.0) {
            die(by);
        }
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        // Out-of-range health is clamped here, where Bukkit throws IllegalArgumentException for a
        // value below 0 or above the maximum.
        this.health = Math.max(0.0, Math.min(MAX_HEALTH, health));
        if (this.health <= 0.0 && !dead) {
            die(null);
        }
    }

    @Override
    public double getMaxHealth() {
        // Fixed at 20 here, while Bukkit reads it from the player's max-health attribute.
        return MAX_HEALTH;
    }

    private void die(Player by) {
        dead = true;
        health = 0.0;
        killer = by;
        server.print("[death] " + getName() + (by == null ? " died" : " was slain by " + by.getName()));
        server.callEvent(new PlayerDeathEvent(this));
    }

    void respawn(Location spawn) {
        dead = false;
        health = MAX_HEALTH;
        foodLevel = 20;
        saturation = 5.0F;
        killer = null;
        effects.clear();
        setFireTicks(0);
        location = spawn.clone();
        server.print("[respawn] " + getName());
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void setFoodLevel(int level) {
        foodLevel = level;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    @Override
    public void giveExp(int amount) {
        exp += amount;
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print("[" + getName() + "] title: " + title + " | " + subtitle);
    }

    /** Sounds are not played by the stand-in. */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /** Effects run out, like fire, one tick at a time. */
    @Override
    void tick() {
        super.tick();
        for (PotionEffect effect : new ArrayList<>(effects.values())) {
            // An effect with duration -1, Bukkit's infinite duration, is removed on the next tick
            // here instead of lasting.
            if (effect.getDuration() <= 1) {
                effects.remove(effect.getType());
            } else {
                effects.put(effect.getType(), new PotionEffect(effect.getType(), effect.getDuration() - 1,
                        effect.getAmplifier(), true, true, true));
            }
        }
    }

    String status() {
        List<String> effectTexts = new ArrayList<>();
        for (PotionEffect effect : effects.values()) {
            effectTexts.add(effect.getType().getName() + " " + effect.getAmplifier() + " " + effect.getDuration() + "t");
        }
        Location at = location;
        return String.format(Locale.ROOT,
                "%s health %.1f food %d saturation %.1f fire %d exp %d glowing %s%s at %.1f %.1f %.1f"
                        + " effects [%s] inventory [%s]",
                getName(), health, foodLevel, saturation, getFireTicks(), exp, isGlowing(), dead ? " dead" : "",
                at.getX(), at.getY(), at.getZ(), String.join(", ", effectTexts), inventory.describe());
    }

    /** The 36 slots of a player's inventory. */
    private static final class Inventory implements PlayerInventory {
        private final ItemStack[] slots = new ItemStack[36];

        @Override
        public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
            HashMap<Integer, ItemStack> leftover = new HashMap<>();
            for (int index = 0; index < items.length; index++) {
                ItemStack item = items[index];
                int remaining = item.getAmount();
                int max = item.getType().getMaxStackSize();
                // Stacks of the same item fill up first, then empty slots.
                for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                    if (item.isSimilar(slots[slot]) && slots[slot].getAmount() < max) {
                        int moved = Math.min(remaining, max - slots[slot].getAmount());
                        slots[slot].setAmount(slots[slot].getAmount() + moved);
                        remaining -= moved;
                    }
                }
                for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                    if (slots[slot] == null) {
                        slots[slot] = copy(item, Math.min(remaining, max));
                        remaining -= slots[slot].getAmount();
                    }
                }
                if (remaining > 0) {
                    leftover.put(index, copy(item, remaining));
                }
            }
            return leftover;
        }

        private static ItemStack copy(ItemStack item, int amount) {
            ItemStack copy = new ItemStack(item.getType(), amount);
            copy.setItemMeta(item.getItemMeta());
            return copy;
        }

        String describe() {
            List<String> texts = new ArrayList<>();
            for (ItemStack stack : slots) {
                if (stack != null) {
                    String name = stack.getItemMeta().getDisplayName();
                    texts.add(stack.getType() + " x" + stack.getAmount() + (name == null ? "" : " \"" + name + "\""));
                }
            }
            return String.join(", ", texts);
        }
    }
}
