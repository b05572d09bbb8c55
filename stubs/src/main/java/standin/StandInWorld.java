// stubs/: part of the plain stand-in for a Minecraft server; one flat world, stone up to y 63.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Blocks set through its block views override, by coordinate text key, terrain worked out from
 * height alone.
 */
final class StandInWorld implements World {
    private static final int MIN_HEIGHT = -64;
    private static final int MAX_HEIGHT = 320;
    private static final int GROUND = 63;

    private final StandInServer server;
    private final UUID id = UUID.nameUUIDFromBytes("world".getBytes(StandardCharsets.UTF_8));
    private final Map<String, Material> placed = new HashMap<>();

    StandInWorld(StandInServer server) {
        this.server = server;
    }

    @Override
    public UUID getUID() {
        return id;
    }

    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(server.getOnlinePlayers());
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(x, y, z);
    }

    private Material typeAt(int x, int y, int z) {
        Material type = placed.get(x + "," + y + "," + z);
        if (type != null) {
            return type;
        }
        return y >= MIN_HEIGHT && y <= GROUND ? Material.STONE : Material.AIR;
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX_HEIGHT - 1; y > MIN_HEIGHT; y--) {
            if (!typeAt(x, y, z).isAir()) {
                return y;
            }
        }
        return MIN_HEIGHT;
    }

    @Override
    public int getMinHeight() {
        return MIN_HEIGHT;
    }

    @Override
    public int getMaxHeight() {
        return MAX_HEIGHT;
    }

    /** The effect is printed; no entity is made. */
    @Override
    public LightningStrike strikeLightningEffect(Location location) {
        server.print("[lightning] at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
        // Returns null, unlike Bukkit, which returns the spawned strike.
        return null;
    }

    /** The drop is printed; no item entity is made. */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        server.print("[drop] " + item.getAmount() + " " + item.getType().name().toLowerCase(Locale.ROOT) + " at "
                + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
        // Returns null, unlike Bukkit, which returns the dropped item.
        return null;
    }

    /** Particles are not shown by the stand-in. */
    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
    }

    /** Sounds are not played by the stand-in. */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    String blocksAround(Location center, int radius) {
        Map<String, Integer> counts = new TreeMap<>();
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Material type = typeAt(center.getBlockX() + x, center.getBlockY() + y, center.getBlockZ() + z);
                    if (!type.isAir()) {
                        counts.merge(type.name(), 1, Integer::sum);
                    }
                }
            }
        }
        List<String> texts = new ArrayList<>();
        counts.forEach((name, count) -> texts.add(name + " " + count));
        return String.join(", ", texts);
    }

    private final class StandInBlock implements Block {
        private final int x;
        private final int y;
        private final int z;

        private StandInBlock(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public Material getType() {
            return typeAt(x, y, z);
        }

        @Override
        public void setType(Material type, boolean applyPhysics) {
            // Ignores applyPhysics, unlike Bukkit, which runs physics updates when it is true.
            placed.put(x + "," + y + "," + z, type);
        }

        @Override
        public boolean isPassable() {
            // Only air is passable here, unlike Bukkit, where collisionless blocks such as tall
            // grass also are.
            return getType().isAir();
        }

        @Override
        public Location getLocation() {
            return new Location(StandInWorld.this, x, y, z);
        }

        @Override
        public World getWorld() {
            return StandInWorld.this;
        }
    }
}
