// stubs/: replacement of the Bukkit API, only the members that SolroTor calls.
package org.bukkit;

public enum Particle {
    CRIT,
    DRAGON_BREATH,
    ELECTRIC_SPARK,
    ENCHANT,
    END_ROD,
    FLAME,
    FLASH,
    HAPPY_VILLAGER,
    HEART,
    PORTAL,
    SMOKE,
    WITCH
}
