/* Stand-in for the Paper API (not Paper): a block's collision shape in block-local coordinates. */
package org.bukkit.util;

import java.util.Collection;
import java.util.List;

public class VoxelShape {
    private final List<BoundingBox> boxes;

    public VoxelShape(List<BoundingBox> boxes) { this.boxes = boxes; }

    public Collection<BoundingBox> getBoundingBoxes() { return boxes; }

    public boolean overlaps(BoundingBox box) { return boxes.stream().anyMatch(b -> b.overlaps(box)); }
}
