// stubs/: replacement of the Bukkit API, only the members that SolroTor calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();

    void setType(Material type, boolean applyPhysics);

    boolean isPassable();

    Location getLocation();

    World getWorld();
}
