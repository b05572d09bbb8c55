// stubs/: replacement of the Bukkit API, only the members that SolroTor calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    void setVelocity(Vector velocity);

    void setGlowing(boolean glowing);

    boolean isDead();

    int getFireTicks();

    void setFireTicks(int ticks);
}
