package kaiser.parkour;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.scoreboard.Objective;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 15 and 28: the victory show and its settings. */
class VictoryIT {
    @TempDir
    Path dir;

    @Test
    void theCelebrationTypesItsTitleLaunchesRocketsAndCleansUp() throws Exception {
        try (Stand s = new Stand(dir)) {
            s.run("join Steve");
            s.ticks(1);
            s.run("screen Steve");
            assertEquals("CELEBRATE ok ticks=262", s.reply("kpk celebrate Steve"));
            assertEquals("CELEBRATE busy", s.reply("kpk celebrate Steve"));
            s.ticks(16);
            String screen = s.run("screen Steve");
            assertTrue(screen.contains("title=\"YOU WIN!\" subtitle=\"100 L\""), screen);
            s.ticks(30);
            screen = s.run("screen Steve");
            assertTrue(screen.contains("subtitle=\"100 LEVELS COMPLETED!\"") && !screen.contains("sounds=0")
                    && !screen.contains("particles=0"), screen);
            assertTrue(s.run("damage Steve 5").contains("The damage to Steve was cancelled"));
            assertTrue(s.reply("kpk victory").matches("VICTORY enabled=1 volume=100 played=1 rockets=[1-9]\\d* sounds=\\d+ leftovers=[1-9]\\d*"));
            s.ticks(230);
            assertTrue(s.reply("kpk victory").endsWith(" leftovers=0"));
            assertEquals("0", s.get("kpk state Steve", "celebrating"));
            assertTrue(s.run("damage Steve 5").contains("Applied 5.0 damage"));
        }
    }

    @Test
    void withTheShowOffACompletionGetsThePlainTitle() throws Exception {
        try (Stand s = new Stand(dir)) {
            s.run("scoreboard objectives add temp dummy");
            s.ticks(40);
            Objective temp = s.server.getScoreboardManager().getMainScoreboard().getObjective("temp");
            assertEquals(1, temp.getScore("#hide_title").getScore());
            assertTrue(s.reply("kpk victory off 40").startsWith("VICTORY enabled=0 volume=40 "));
            assertFalse(temp.getScore("#hide_title").isScoreSet());
            String yml = Files.readString(dir.resolve("plugins/KaiserParkour/victory.yml"));
            assertTrue(yml.contains("enabled: false") && yml.contains("volume: 40"), yml);
            s.run("join Steve");
            s.run("kpk goto Steve 99");
            s.run("tag Steve add end");
            s.ticks(2);
            assertTrue(s.run("screen Steve").contains("title=\"VICTORY!\" subtitle=\"All 100 levels completed!\""));
            assertEquals("CELEBRATE plain", s.reply("kpk celebrate Steve"));
            assertEquals("CELEBRATE ok ticks=262", s.reply("kpk celebrate Steve test"));
        }
        try (Stand s = new Stand(dir)) {
            assertTrue(s.reply("kpk victory").startsWith("VICTORY enabled=0 volume=40 "));
        }
    }
}
