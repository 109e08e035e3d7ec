/* Stand-in for the Paper API (not Paper): an axis-aligned box. */
package org.bukkit.util;

public class BoundingBox implements Cloneable {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }

    /** Grows every side by d (shrinks for a negative d). */
    public BoundingBox expand(double d) {
        minX -= d; minY -= d; minZ -= d; maxX += d; maxY += d; maxZ += d;
        return this;
    }

    public BoundingBox shift(double x, double y, double z) {
        minX += x; minY += y; minZ += z; maxX += x; maxY += y; maxZ += z;
        return this;
    }

    /** True when the two boxes share some volume; touching faces do not overlap. */
    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY
                && minZ < o.maxZ && maxZ > o.minZ;
    }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    @Override
    public BoundingBox clone() { return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ); }
}
