package kaiser.parkour;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Firework;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 and 2: enable with the built-in tables, a map file or a bad one; disable. */
class StartStopIT {
    @TempDir
    Path dir;

    @Test
    void enablesWithTheBuiltInTables() throws Exception {
        try (Stand s = new Stand(dir)) {
            assertTrue(s.boot.contains("[INFO] [KaiserParkour] Kaiser Parkour enabled (Parkour Paradise 3 by Hielke Maps)"), s.boot);
            assertTrue(s.boot.contains("HUD pack ready"), s.boot);
            assertEquals("MAP id=pp3 name=Parkour_Paradise_3 creator=Hielke_Maps checkpoints=0 finish=0\n", s.run("kpk map"));
        }
    }

    @Test
    void enablesWithTheMapFileOfTheWorld() throws Exception {
        Stand.mapFile(dir, ",\"native_finale\":{\"start_fn\":\"tr:begin\"}");
        try (Stand s = new Stand(dir)) {
            assertTrue(s.boot.contains("Level tables of Test Run loaded from kaiser_levels.json"), s.boot);
            assertTrue(s.boot.contains("Kaiser Parkour enabled (Test Run by Kaiser Tests)"), s.boot);
            assertEquals("MAP id=tr name=Test_Run creator=Kaiser_Tests checkpoints=1 finish=1\n", s.run("kpk map"));
            s.run("join Steve");
            String out = s.run("kpk goto Steve 2");
            assertTrue(out.contains("Function tr:begin would run as Steve"), out);
            assertEquals("70.5,10.0,10.5", s.get("kpk state Steve", "pos"));
        }
    }

    @Test
    void aBadMapFileKeepsTheBuiltInTables() throws Exception {
        Files.createDirectories(dir.resolve("world"));
        Files.writeString(dir.resolve("world/kaiser_levels.json"), "{\"starts\":[[1,2,3]],\"regions\":[[1,2,3,4,5,6]]}");
        try (Stand s = new Stand(dir)) {
            assertTrue(s.boot.contains("[SEVERE] [KaiserParkour] kaiser_levels.json could not be read "
                    + "(java.lang.IllegalStateException: 1 starts, 1 areas)"), s.boot);
            assertTrue(s.run("kpk map").startsWith("MAP id=pp3 "));
        }
        Files.writeString(dir.resolve("world/kaiser_levels.json"), "{\"starts\": [");
        try (Stand s = new Stand(dir)) {
            assertTrue(s.boot.contains("[SEVERE] [KaiserParkour] kaiser_levels.json could not be read"), s.boot);
            assertTrue(s.boot.contains("Kaiser Parkour enabled (Parkour Paradise 3 by Hielke Maps)"), s.boot);
        }
        Stand.mapFile(dir, ",\"finish\":[731,60,-69,3,3,3]");
        try (Stand s = new Stand(dir)) {
            assertTrue(s.boot.contains("[SEVERE] [KaiserParkour] kaiser_levels.json could not be read"), s.boot);
            assertTrue(s.run("kpk map").startsWith("MAP id=pp3 "));
        }
    }

    @Test
    void disableEndsTheShowStopsThePackServerAndHandsBackTheSidebar() throws Exception {
        Stand s = new Stand(dir);
        Matcher url = Pattern.compile("(http://127\\.0\\.0\\.1:\\d+/kaiser_hud\\.zip)").matcher(s.boot);
        assertTrue(url.find(), s.boot);
        s.run("scoreboard objectives add level_display dummy");
        s.run("join Steve");
        s.ticks(10);
        assertTrue(s.run("screen Steve").contains("sidebar=\"LEVEL 1 / 100\""));
        s.run("kpk celebrate Steve");
        s.ticks(20);
        assertTrue(s.server.getWorld().getEntitiesByClass(Firework.class).size() > 0);
        s.server.stop();
        assertTrue(s.server.getWorld().getEntitiesByClass(Firework.class).isEmpty());
        assertEquals("level_display", s.server.sidebarTitle());
        assertThrows(IOException.class, () -> URI.create(url.group(1)).toURL().openStream().close());
    }
}
