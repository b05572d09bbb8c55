// stubs/: replacement of the Bukkit API, only the members that SolroTor calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;

public interface Player extends HumanEntity, OfflinePlayer {
    void setFoodLevel(int level);

    float getSaturation();

    void setSaturation(float saturation);

    void giveExp(int amount);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void playSound(Location location, Sound sound, float volume, float pitch);
}
