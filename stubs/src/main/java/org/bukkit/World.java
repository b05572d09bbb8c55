// stubs/: replacement of the Bukkit API, only the members that SolroTor calls.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    UUID getUID();

    List<Player> getPlayers();

    Block getBlockAt(int x, int y, int z);

    int getHighestBlockYAt(int x, int z);

    int getMinHeight();

    int getMaxHeight();

    LightningStrike strikeLightningEffect(Location location);

    Item dropItemNaturally(Location location, ItemStack item);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra);

    void playSound(Location location, Sound sound, float volume, float pitch);
}
