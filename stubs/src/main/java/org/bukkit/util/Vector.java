/* Stand-in for the Paper API (not Paper): a mutable 3D vector. */
package org.bukkit.util;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Lacks Bukkit's equals and hashCode, so vectors compare by identity.
 */
public class Vector implements Cloneable {
    private double x, y, z;

    public Vector() {}

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setY(double y) { this.y = y; return this; }

    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }

    public Vector normalize() { return multiply(1 / length()); }

    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }

    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }

    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }

    public double distance(Vector v) { return clone().subtract(v).length(); }

    public Location toLocation(World world) { return new Location(world, x, y, z); }

    @Override
    public Vector clone() { return new Vector(x, y, z); }

    /**
     * Rounds to three decimals; Bukkit prints full coordinates.
     */
    @Override
    public String toString() { return String.format(Locale.ROOT, "%.3f,%.3f,%.3f", x, y, z); }
}
