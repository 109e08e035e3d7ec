/* Stand-in for the Paper API (not Paper): a 16 x 16 column of the world; every chunk counts as loaded. */
package org.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public class Chunk {
    private final World world;
    private final int cx, cz;

    Chunk(World world, int cx, int cz) { this.world = world; this.cx = cx; this.cz = cz; }

    public boolean load() { return true; }

    public boolean addPluginChunkTicket(JavaPlugin plugin) { return true; }

    public ChunkSnapshot getChunkSnapshot(boolean maxY, boolean biome, boolean temperature) {
        return new ChunkSnapshot(world, cx, cz);
    }
}
