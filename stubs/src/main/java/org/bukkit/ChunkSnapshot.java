/* Stand-in for the Paper API (not Paper): reads a chunk's blocks by chunk-local x and z. */
package org.bukkit;

public class ChunkSnapshot {
    private final World world;
    private final int cx, cz;

    ChunkSnapshot(World world, int cx, int cz) { this.world = world; this.cx = cx; this.cz = cz; }

    public Material getBlockType(int x, int y, int z) {
        return world.getBlockAt(cx * 16 + x, y, cz * 16 + z).getType();
    }
}
