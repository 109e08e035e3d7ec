/* Stand-in for the Paper API (not Paper): one block position of a world. */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.VoxelShape;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public BlockData getBlockData() { return world.blockData(x, y, z); }

    public Material getType() { return getBlockData().getMaterial(); }

    /** Sets the block; the stand-in has no physics, so applyPhysics changes nothing. */
    public void setBlockData(BlockData data, boolean applyPhysics) { world.setBlockData(x, y, z, data); }

    public VoxelShape getCollisionShape() { return getBlockData().shape(); }

    public boolean isPassable() { return !getType().isSolid(); }

    /** 15 with nothing solid above, else 0. */
    public byte getLightFromSky() {
        for (int h = y + 1; h < world.getMaxHeight(); h++)
            if (world.blockData(x, h, z).getMaterial().isSolid()) return 0;
        return 15;
    }
}
