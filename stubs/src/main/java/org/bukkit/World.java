/* Stand-in for the Paper API (not Paper): the one world "world" (minecraft:overworld), heights -64 to
 * 319, air until set. Its blocks are kept in memory and saved to world/blocks.txt at stop. */
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    static final BlockData AIR = new BlockData(Material.AIR, "");
    private final File folder;
    private final Map<Long, BlockData> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private long time;
    private boolean storm;

    public World(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        File levelDat = new File(folder, "level.dat");
        if (!levelDat.isFile()) Files.writeString(levelDat.toPath(), "stand-in world\n");
        File saved = new File(folder, "blocks.txt");
        if (saved.isFile())
            for (String line : Files.readAllLines(saved.toPath())) {
                String[] f = line.split(" ");
                setBlockData(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), BlockData.parse(f[3]));
            }
    }

    public void save() throws IOException {
        StringBuilder out = new StringBuilder();
        blocks.forEach((k, d) -> out.append(k >> 38).append(' ').append(k << 52 >> 52).append(' ')
                .append(k << 26 >> 38).append(' ').append(d.getAsString()).append('\n'));
        Files.writeString(new File(folder, "blocks.txt").toPath(), out);
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    public String getName() { return "world"; }
    public NamespacedKey getKey() { return NamespacedKey.minecraft("overworld"); }
    public File getWorldFolder() { return folder; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public boolean hasStorm() { return storm; }
    public void setStorm(boolean storm) { this.storm = storm; }

    public BlockData blockData(int x, int y, int z) { return blocks.getOrDefault(key(x, y, z), AIR); }

    public void setBlockData(int x, int y, int z, BlockData data) {
        if (y < getMinHeight() || y >= getMaxHeight()) return;
        if (data.getMaterial().isAir()) blocks.remove(key(x, y, z));
        else blocks.put(key(x, y, z), data);
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** Highest non-air block of the column, the bottom of the world when there is none. */
    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--)
            if (!blockData(x, y, z).getMaterial().isAir()) return y;
        return getMinHeight();
    }

    public Chunk getChunkAt(int cx, int cz) { return new Chunk(this, cx, cz); }
    /**
     * Every chunk counts as loaded, unlike Paper, which reports whether the chunk is in memory.
     */
    public boolean isChunkLoaded(int cx, int cz) { return true; }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public void addEntity(Entity e) { entities.add(e); }
    public void removeEntity(Entity e) { entities.remove(e); }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) { return ofClass(type); }

    public List<Player> getPlayers() { return ofClass(Player.class); }

    private <T extends Entity> List<T> ofClass(Class<T> type) {
        return entities.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** An arrow flying along direction at speed blocks per tick; spread is ignored. */
    public Arrow spawnArrow(Location at, Vector direction, float speed, float spread) {
        Arrow a = new Arrow(at);
        a.setVelocity(direction.clone().normalize().multiply(speed));
        addEntity(a);
        return a;
    }

    /** Spawns an entity of the type, set up by the consumer before it enters the world. */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup) {
        // Only fireworks can be spawned here; Paper spawns any spawnable entity class.
        if (type != Firework.class) throw new IllegalArgumentException("the stand-in cannot spawn " + type.getSimpleName());
        T e = type.cast(new Firework(at));
        setup.accept(e);
        addEntity(e);
        return e;
    }

    /**
     * Every player in the world hears the sound however far away, where Paper sends it only to
     * players within its range.
     */
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        for (Player p : getPlayers()) p.heard(1);
    }

    /**
     * In each overload every player counts the particles wherever they stand, where Paper sends
     * particles only to players near them.
     */
    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra) {
        for (Player p : getPlayers()) p.saw(count);
    }

    public void spawnParticle(Particle particle, double x, double y, double z, int count,
                              double dx, double dy, double dz, double extra) {
        for (Player p : getPlayers()) p.saw(count);
    }

    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                                  double dx, double dy, double dz, T data) {
        for (Player p : getPlayers()) p.saw(count);
    }

    /** The first block with a collision shape on the ray, in steps of 0.05, or null. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluids, boolean ignorePassable) {
        // The fluid mode and ignorePassable are not used, unlike Paper, and the result is built
        // from the hit point alone.
        Vector d = direction.clone().normalize();
        for (double t = 0; t <= maxDistance; t += 0.05) {
            Vector at = start.toVector().add(d.clone().multiply(t));
            if (solidAt(at.getX(), at.getY(), at.getZ())) return new RayTraceResult(at);
        }
        return null;
    }

    /** Is the point inside a block's collision shape? */
    public boolean solidAt(double x, double y, double z) {
        int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
        return blockData(bx, by, bz).shape().getBoundingBoxes().stream()
                .anyMatch(b -> b.contains(x - bx, y - by, z - bz));
    }
}
