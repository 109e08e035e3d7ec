/*
 * Checks how kpk derive1 and kpk derive work out chamber start points from blocks placed in the
 * world, and how kpk cells draws a box of blocks as text. build puts a stone wall at x -118
 * between the boxes of chambers 1 and 2, lays a floor at y 50 across it and opens a two-high
 * doorway at z 856.
 */
package kaiser.parkour;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 13 and 14: start points and layer pictures from the world's blocks. */
class DeriveIT {
    @TempDir
    Path dir;

    /** A wall between chambers 1 and 2 of Parkour Paradise 3 with a doorway, and a floor across it. */
    private static void build(Stand s) {
        s.run("fill -118 0 847 -118 60 866 stone");
        s.run("fill -120 50 850 -110 50 860 stone");
        s.run("fill -118 51 856 -118 52 856 air");
    }

    @Test
    void derive1FindsTheDoorwayElseTheNearestDrySpotElseNothing() throws Exception {
        try (Stand s = new Stand(dir)) {
            build(s);
            // a and b are the boxes of chambers 1 and 2; a ends at x -119 and b starts at -117, so
            // the wall at -118 lies between them.
            String a = " a=[-138, 0, 847, -119, 260, 866] b=[-117, 0, 847, -98, 260, 866]";
            // Through the doorway the start lands on chamber 2's side, on the floor at y 51,
            // facing yaw -90.
            assertEquals("DERIVE1 Start[x=-117, y=51, z=856, yaw=-90, how=door] top=56" + a + " doors=1",
                    s.reply("kpk derive1 2"));
            // With the doorway shut, derive1 falls back to the nearest dry floor spot, and with a
            // water floor it finds none.
            s.run("setblock -118 51 856 stone");
            assertEquals("DERIVE1 Start[x=-117, y=51, z=850, yaw=-56, how=nearest] top=56" + a + " doors=0",
                    s.reply("kpk derive1 2"));
            s.run("fill -120 50 850 -110 50 860 water");
            assertEquals("DERIVE1 null top=56" + a + " doors=0", s.reply("kpk derive1 2"));
        }
    }

    @Test
    void deriveWritesEveryChamberWithTheMapStartFirst() throws Exception {
        try (Stand s = new Stand(dir)) {
            build(s);
            assertEquals("DERIVE map=pp3 doors=1 missing=98 file=derived_pp3.json", s.reply("kpk derive"));
            String json = Files.readString(dir.resolve("plugins/KaiserParkour/derived_pp3.json"));
            assertTrue(json.startsWith("[{\"level\":1,\"x\":-120,\"y\":51,\"z\":850,\"yaw\":53,\"how\":\"nearest\"},"
                    + "{\"level\":2,\"x\":-117,\"y\":51,\"z\":856,\"yaw\":-90,\"how\":\"door\"},null,"), json);
            // Splitting on either marker gives one piece more than there are entries, so 100
            // entries make 101 pieces.
            assertEquals(100, json.split("\"level\":|null").length - 1);
            // The given y 60 is stored as 51, the air just above the floor at y 50, and how
            // becomes map start.
            assertEquals("DERIVE map=pp3 doors=1 missing=98 file=derived_pp3.json", s.reply("kpk derive -119 60 855 90"));
            json = Files.readString(dir.resolve("plugins/KaiserParkour/derived_pp3.json"));
            assertTrue(json.startsWith("[{\"level\":1,\"x\":-119,\"y\":51,\"z\":855,\"yaw\":90,\"how\":\"map start\"},"), json);
        }
    }

    @Test
    void cellsDrawsTheLayersTopFirst() throws Exception {
        try (Stand s = new Stand(dir)) {
            s.run("setblock 0 60 0 stone");
            s.run("setblock 0 60 1 stone_slab");
            s.run("setblock 0 60 2 oak_fence");
            s.run("setblock 1 61 0 stone");
            // Rows go from y 62 down to 60, x outer and z inner: row 60 shows the stone, slab and
            // fence as #, row 61 has _ above the stone and slab, . above the fence and # for the
            // stone at x 1, and row 62 has _ above that stone.
            assertEquals("CELLS\n  62 ..._..\n  61 __.#..\n  60 ###...\n\n", s.run("kpk cells 0 60 0 1 62 2"));
        }
    }
}
