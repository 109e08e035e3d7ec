/* Stand-in for the Paper API (not Paper): where a ray met a block. */
package org.bukkit.util;

public class RayTraceResult {
    private final Vector hit;

    public RayTraceResult(Vector hit) { this.hit = hit; }

    public Vector getHitPosition() { return hit.clone(); }
}
