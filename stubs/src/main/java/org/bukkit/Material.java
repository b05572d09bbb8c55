// stubs/: replacement of the Bukkit API, only the members that SolroTor calls.
package org.bukkit;

import java.util.Locale;

/** A few materials of the game: enough for the world, the prison, the ores and the rewards. */
public enum Material {
    AIR(true, false, 64),
    STONE(true, true, 64),
    GLASS(true, true, 64),
    IRON_BARS(true, true, 64),
    WATER(true, false, 64),
    COAL_ORE(true, true, 64),
    IRON_ORE(true, true, 64),
    DIAMOND_ORE(true, true, 64),
    DEEPSLATE_DIAMOND_ORE(true, true, 64),
    ANCIENT_DEBRIS(true, true, 64),
    DIAMOND(false, true, 64),
    EMERALD(false, true, 64),
    GOLDEN_HELMET(false, true, 1);

    private final boolean block;
    private final boolean item;
    private final int maxStackSize;

    Material(boolean block, boolean item, int maxStackSize) {
        this.block = block;
        this.item = item;
        this.maxStackSize = maxStackSize;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isItem() {
        return item;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** Takes the name in any case, with spaces for underscores and an optional minecraft: prefix. */
    public static Material matchMaterial(String name) {
        // Bukkit also drops other non-word characters and strips only a lowercase prefix; here
        // such characters give null.
        String key = name.strip().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        for (Material material : values()) {
            if (material.name().equals(key)) {
                return material;
            }
        }
        return null;
    }
}
