// stubs/: replacement of the Bukkit API, only the members that SolroTor calls.
package org.bukkit.potion;

public abstract class PotionEffectType {
    public static final PotionEffectType ABSORPTION = new Named("ABSORPTION");
    public static final PotionEffectType BLINDNESS = new Named("BLINDNESS");
    public static final PotionEffectType DARKNESS = new Named("DARKNESS");
    public static final PotionEffectType FIRE_RESISTANCE = new Named("FIRE_RESISTANCE");
    public static final PotionEffectType GLOWING = new Named("GLOWING");
    public static final PotionEffectType HASTE = new Named("HASTE");
    public static final PotionEffectType HERO_OF_THE_VILLAGE = new Named("HERO_OF_THE_VILLAGE");
    public static final PotionEffectType HUNGER = new Named("HUNGER");
    public static final PotionEffectType JUMP_BOOST = new Named("JUMP_BOOST");
    public static final PotionEffectType MINING_FATIGUE = new Named("MINING_FATIGUE");
    public static final PotionEffectType NAUSEA = new Named("NAUSEA");
    public static final PotionEffectType POISON = new Named("POISON");
    public static final PotionEffectType REGENERATION = new Named("REGENERATION");
    public static final PotionEffectType RESISTANCE = new Named("RESISTANCE");
    public static final PotionEffectType SLOWNESS = new Named("SLOWNESS");
    public static final PotionEffectType SPEED = new Named("SPEED");
    public static final PotionEffectType STRENGTH = new Named("STRENGTH");
    public static final PotionEffectType UNLUCK = new Named("UNLUCK");
    public static final PotionEffectType WEAKNESS = new Named("WEAKNESS");
    public static final PotionEffectType WITHER = new Named("WITHER");

    /**
     * Gives each field's own name here, unlike Bukkit, where some types give older names, such as
     * SLOW for SLOWNESS.
     */
    public abstract String getName();

    private static final class Named extends PotionEffectType {
        private final String name;

        private Named(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
