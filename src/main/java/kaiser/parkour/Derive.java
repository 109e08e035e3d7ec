package kaiser.parkour;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Derives level start points geometrically: a doorway on the boundary between
 * the previous region and the next one, or else the nearest dry spot in the
 * next region below a height cap.
 */
final class Derive {
    private final World w;
    /**
     * Diagnostic summary of the most recent start() call.
     */
    String last = "";

    Derive(World w) {
        this.w = w;
    }

    /** A start = map position + facing yaw (Bukkit convention) and how it was found. */
    record Start(int x, int y, int z, int yaw, String how) {}

    /** x,y,z + size -> box with min and max corner. */
    static int[] box(int[] r) {
        // Size is added to the min corner and the max is inclusive. For example, {10,64,20,5,3,5}
        // gives {10,64,20,15,67,25}.
        return new int[] { r[0], r[1], r[2], r[0] + r[3], r[1] + r[4], r[2] + r[5] };
    }

    /** Air, a passable block or water; not lava, fire or a portal. */
    boolean free(int x, int y, int z) {
        Block b = w.getBlockAt(x, y, z);
        Material m = b.getType();
        return (b.isPassable() || m == Material.WATER)
                && m != Material.LAVA && m != Material.FIRE
                && m != Material.NETHER_PORTAL && m != Material.END_PORTAL
                && m != Material.END_GATEWAY;
    }

    /** A solid block or water whose collision shape is no taller than one
     *  block; not magma, cactus or barrier. */
    boolean ground(int x, int y, int z) {
        Block b = w.getBlockAt(x, y, z);
        Material m = b.getType();
        // Collision boxes taller than a block, with 0.01 slack for rounding, make the block
        // unusable as ground.
        boolean step = b.getCollisionShape().getBoundingBoxes().stream()
                .anyMatch(bb -> bb.getMaxY() > 1.01);
        return (m.isSolid() || m == Material.WATER) && !step
                && m != Material.MAGMA_BLOCK && m != Material.CACTUS
                // barrier blocks are invisible to the player
                && m != Material.BARRIER;
    }

    /** Standable with no water at feet, head or floor, a solid floor, and
     *  sky light at head height. */
    boolean dry(int x, int y, int z) {
        Material m = w.getBlockAt(x, y, z).getType();
        Material head = w.getBlockAt(x, y + 1, z).getType();
        Material floor = w.getBlockAt(x, y - 1, z).getType();
        return standable(x, y, z) && m != Material.WATER && head != Material.WATER
                && floor != Material.WATER && floor.isSolid()
                && w.getBlockAt(x, y + 1, z).getLightFromSky() > 0;
    }

    /** Feet and head free, ground below. */
    boolean standable(int x, int y, int z) {
        return free(x, y, z) && free(x, y + 1, z) && ground(x, y - 1, z);
    }

    /** Snap to standable ground: the spot itself, or fewer than {@code maxDrop}
     *  blocks down -- never through a non-free block. */
    Integer drop(int x, int y, int z, int maxDrop) {
        // The loop stops before y - maxDrop and above the world's minimum height.
        for (int t = y; t > y - maxDrop && t > w.getMinHeight(); t--) {
            if (standable(x, t, z)) return t;
            if (!free(x, t, z)) return null;
        }
        return null;
    }

    /** Highest ground under the box footprint, capped at the box top. */
    int topOf(int[] b) {
        int top = b[1];
        for (int x = b[0]; x <= b[3]; x++)
            for (int z = b[2]; z <= b[5]; z++)
                top = Math.max(top, Math.min(w.getHighestBlockYAt(x, z), b[4]));
        return top;
    }

    Start start(int[] a, int[] b, int[] exit) {
        int[] A = box(a), B = box(b);
        if (exit != null) {
            // If no ground lies within 400 blocks below the exit, its own y is kept.
            Integer d = drop(exit[0], exit[1], exit[2], 400);
            return new Start(exit[0], d == null ? exit[1] : d, exit[2], exit[3], "map start");
        }
        // 6 above the taller ground, capped
        int top = Math.min(Math.max(topOf(A), topOf(B)) + 6, Math.max(B[4], B[1] + 0xFF));
        List<Start> found = new ArrayList<>();
        for (int axis = 0; axis < 2; axis++) {
            int f = axis == 0 ? 0 : 2;   // facing coordinate: x, then z
            int t = axis == 0 ? 2 : 0;   // tangent coordinate
            int plane;
            int dir;
            // The regions must sit exactly one block apart on this axis. For example, A ending at
            // x=100 and B starting at x=102 give plane 101, with dir +1 pointing into B.
            if (A[f + 3] + 2 == B[f]) { plane = A[f + 3] + 1; dir = 1; }
            else if (B[f + 3] + 2 == A[f]) { plane = B[f + 3] + 1; dir = -1; }
            else continue;
            // This is the tangent overlap of both regions; when lo > hi the axis yields no doors.
            int lo = Math.max(A[t], B[t]);
            int hi = Math.min(A[t + 3], B[t + 3]);
            for (int tv = lo; tv <= hi; tv++)
                for (int y = Math.max(B[1], w.getMinHeight() + 1); y <= top; y++) {
                    int fx = axis == 0 ? plane : tv, fz = axis == 0 ? tv : plane;
                    // doorway = free at feet and head, with a non-free block
                    // below or the bottom of region B
                    if (!free(fx, y, fz) || !free(fx, y + 1, fz)
                            || (free(fx, y - 1, fz) && y - 1 >= B[1])) continue;
                    // step up to 4 blocks out of the doorway to the first spot
                    // that is standable or drops to standable ground
                    for (int d = 1; d <= 4; d++) {
                        int fd = axis == 0 ? plane + dir * d : tv;
                        int td = axis == 0 ? tv : plane + dir * d;
                        if (!free(fd, y, td) || !free(fd, y + 1, td)) break;
                        // drop with maxDrop 7 checks this column from y down to y-6.
                        Integer g = standable(fd, y, td) ? Integer.valueOf(y) : drop(fd, y, td, 7);
                        if (g != null) {
                            // face away from the doorway, into region B
                            int yaw = axis == 0 ? (dir > 0 ? -90 : 90) : (dir > 0 ? 0 : 180);
                            found.add(new Start(fd, g, td, yaw, "door"));
                            break;
                        }
                    }
                }
        }
        last = "top=" + top + " a=" + Arrays.toString(A)
                + " b=" + Arrays.toString(B) + " doors=" + found.size();
        if (!found.isEmpty()) {
            // the lowest doors, then the middle one of those
            found.sort((p, q) -> p.y() != q.y() ? Integer.compare(p.y(), q.y()) : 0);
            int lowest = found.get(0).y();
            List<Start> col = found.stream().filter(st -> st.y() == lowest).toList();
            return col.get(col.size() / 2);
        }
        // fallback: nearest dry spot below the cap in region B (horizontal
        // distance to region A, slightly favouring higher spots)
        Start best = null;
        double bd = Double.MAX_VALUE;
        for (int x = B[0]; x <= B[3]; x++)
            for (int z = B[2]; z <= B[5]; z++) {
                double dh = Math.hypot(x < A[0] ? A[0] - x : x > A[3] ? x - A[3] : 0,
                        z < A[2] ? A[2] - z : z > A[5] ? z - A[5] : 0);
                for (int y = Math.max(B[1], w.getMinHeight() + 1); y <= top; y++) {
                    if (!dry(x, y, z)) continue;
                    // Each block of height counts 0.02, so being 50 blocks higher outweighs one
                    // block of horizontal distance.
                    double d = dh - y * 0.02;
                    if (d < bd) {
                        bd = d;
                        // face the centre of region B
                        double cx = (B[0] + B[3]) / 2.0, cz = (B[2] + B[5]) / 2.0;
                        // atan2(-(cx-x), cz-z) gives Bukkit yaw with 0 toward +z.
                        int yaw = (int) Math.round(Math.toDegrees(Math.atan2(-(cx - x), cz - z)));
                        best = new Start(x, y, z, yaw, "nearest");
                    }
                }
            }
        // This is null when region B has no dry spot up to the cap.
        return best;
    }

    /** JSON array of the starts, levels numbered from 1 (null = unavailable). */
    String json(List<Start> s) {
        StringBuilder o = new StringBuilder("[");
        for (int i = 0; i < s.size(); i++) {
            Start st = s.get(i);
            // A null start still takes its slot, so later entries keep their level numbers.
            o.append(i == 0 ? "" : ",").append(st == null ? "null" : String.format(Locale.ROOT,
                    "{\"level\":%d,\"x\":%d,\"y\":%d,\"z\":%d,\"yaw\":%d,\"how\":\"%s\"}",
                    i + 1, st.x(), st.y(), st.z(), st.yaw(), st.how()));
        }
        return o.append("]").toString();
    }
}
