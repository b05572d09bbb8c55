// stubs/: part of the plain stand-in for a Minecraft server; what every entity of it holds.
package standin;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

abstract class StandInEntity implements Entity {
    protected final StandInServer server;
    private final UUID id;
    private final String name;
    protected Location location;
    protected boolean dead;
    private boolean glowing;
    private int fireTicks;

    StandInEntity(StandInServer server, UUID id, String name, Location location) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.location = location.clone();
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /** A copy, so a caller that moves it does not move the entity. */
    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location destination) {
        location = destination.clone();
        server.print(String.format(Locale.ROOT, "[teleport] %s to %.1f %.1f %.1f", name, location.getX(),
                location.getY(), location.getZ()));
        return true;
    }

    /** The stand-in does not simulate motion. */
    @Override
    public void setVelocity(Vector velocity) {
    }

    @Override
    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    boolean isGlowing() {
        return glowing;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public void setFireTicks(int ticks) {
        // Clamped at 0 here; a Bukkit entity takes negative fire ticks as given.
        fireTicks = Math.max(0, ticks);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String node) {
        // Denies every node here, even one whose default is true, which Bukkit grants to any
        // entity.
        return false;
    }

    void tick() {
        setFireTicks(fireTicks - 1);
    }
}
