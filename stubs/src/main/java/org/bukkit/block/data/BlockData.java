/* Stand-in for the Paper API (not Paper): a block state, its material plus a state string such as
 * "[type=top]". */
package org.bukkit.block.data;

import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public class BlockData {
    private final Material material;
    private final String state;

    public BlockData(Material material, String state) { this.material = material; this.state = state; }

    /** Parses "minecraft:stone", "stone" or "oak_slab[type=top]"; an unknown id throws. */
    public static BlockData parse(String id) {
        String s = id.trim().toLowerCase(Locale.ROOT);
        int b = s.indexOf('[');
        String state = b < 0 ? "" : s.substring(b);
        String name = b < 0 ? s : s.substring(0, b);
        if (name.startsWith("minecraft:")) name = name.substring(10);
        else if (name.contains(":")) throw new IllegalArgumentException("Unknown block type: " + id);
        try {
            return new BlockData(Material.valueOf(name.toUpperCase(Locale.ROOT)), state);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown block type: " + id);
        }
    }

    public Material getMaterial() { return material; }

    public String getAsString() { return "minecraft:" + material.name().toLowerCase(Locale.ROOT) + state; }

    /**
     * Only four shapes exist here, no box, a full cube, a box 1.5 high and slab halves read from
     * the state text; Paper gives each block state its own collision shape.
     */
    public VoxelShape shape() {
        return new VoxelShape(switch (material.shape()) {
            case NONE -> List.of();
            case FULL -> List.of(new BoundingBox(0, 0, 0, 1, 1, 1));
            case TALL -> List.of(new BoundingBox(0, 0, 0, 1, 1.5, 1));
            case SLAB -> List.of(state.contains("type=double") ? new BoundingBox(0, 0, 0, 1, 1, 1)
                    : state.contains("type=top") ? new BoundingBox(0, 0.5, 0, 1, 1, 1)
                    : new BoundingBox(0, 0, 0, 1, 0.5, 1));
        });
    }

    @Override
    public boolean equals(Object o) { return o instanceof BlockData d && d.material == material && d.state.equals(state); }

    @Override
    public int hashCode() { return material.hashCode() * 31 + state.hashCode(); }
}
