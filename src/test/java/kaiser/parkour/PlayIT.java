/*
 * Plays pp3 and the map set up by mapFile as a player would, checking the guard that follows a
 * run, the safety resets, the cancelled fatal blow, respawn points and PUNCH arrows. The guard
 * reads the level scoreboard objective and the ingame and finished tags, which the tests set by
 * hand, and a tick or two later prints a KPK line for each step. Results are read back through kpk
 * state, data get entity and kpk arrows.
 */
package kaiser.parkour;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 8 and 21-25: the guard, safety resets, fatal blows, respawn and PUNCH arrows. */
class PlayIT {
    @TempDir
    Path dir;

    @Test
    void guardTakesPlayersInFollowsProgressAndCompletesTheRun() throws Exception {
        try (Stand s = new Stand(dir)) {
            s.run("scoreboard objectives add level dummy");
            s.run("join Steve");
            s.run("tp Steve -136.5 52 853.5");
            s.run("scoreboard players set Steve level 1");
            // A level score alone starts nothing; the run begins once the ingame tag is added.
            assertFalse(s.ticks(6).contains("started in the map"));
            s.run("tag Steve add ingame");
            assertTrue(s.ticks(2).contains("KPK Steve started in the map: level 1"));
            s.run("scoreboard players set Steve level 2");
            s.run("move Steve -110 60 855");
            // Raising the score by one and entering chamber 2 records the step.
            assertTrue(s.ticks(2).contains("KPK Steve reached level 2"));
            // two chambers ahead is not recorded
            s.run("scoreboard players set Steve level 4");
            s.run("move Steve -70 60 855");
            s.ticks(2);
            assertEquals("2", s.get("kpk state Steve", "klevel"));
            // landing in chamber 1, far from chamber 2's start
            s.run("setblock -135 29 860 stone");
            s.run("move Steve -134.5 30 860.5");
            // Landing on a block in chamber 1 while at level 2 sends him back to level 2's start
            // at -116.5,52.0,855.5.
            assertTrue(s.ticks(2).contains("KPK Steve was in level 1's area; back to level 2"));
            assertEquals("-116.5,52.0,855.5", s.get("kpk state Steve", "pos"));
            s.run("kpk goto Steve 99");
            s.run("tag Steve add finished");
            // At chamber 99 the finished tag completes all 100 levels and starts the celebration.
            assertTrue(s.ticks(2).contains("KPK Steve completed all 100 levels"));
            String state = s.run("kpk state Steve");
            assertTrue(state.contains("klevel=100 ") && state.contains("completed=1") && state.contains("celebrating=1"), state);
        }
    }

    @Test
    void theFinishBoxOfAMapCompletesTheRunFromChamber99() throws Exception {
        Stand.mapFile(dir, "");
        try (Stand s = new Stand(dir)) {
            s.run("join Steve");
            s.run("kpk goto Steve 98");
            s.run("tp Steve 3002 2 2");
            s.ticks(6);
            // The finish box counts only from chamber 99: from 98 nothing completes after six
            // ticks.
            assertEquals("0", s.get("kpk state Steve", "completed"));
            s.run("kpk goto Steve 99");
            s.run("tp Steve 3002 2 2");
            assertTrue(s.ticks(2).contains("KPK Steve completed all 100 levels"));
        }
    }

    @Test
    void safetyResetsOnLavaVoidAndHeightAndClearsForeignGravity() throws Exception {
        Stand.mapFile(dir, "");
        try (Stand s = new Stand(dir)) {
            s.run("join Steve");
            s.run("kpk goto Steve 1");
            s.run("setblock 45 5 15 stone");
            s.run("setblock 45 6 5 lava");
            s.run("tp Steve 45.5 6 5.5");
            s.ticks(6);
            // Standing in lava resets him with the cause lava to the chamber's start,
            // 40.5,10.0,10.5 on this map.
            assertEquals("1:lava", s.get("kpk state Steve", "resets"));
            assertEquals("40.5,10.0,10.5", s.get("kpk state Steve", "pos"));
            // with the respawn point on the checkpoint, resets go there
            s.run("kpk spawnpoint Steve 35.5 20 5.5");
            // y -1 is a void reset, and it lands on the checkpoint set as the respawn point.
            s.run("tp Steve 45.5 -1 5.5");
            s.ticks(2);
            assertEquals("2:void", s.get("kpk state Steve", "resets"));
            assertEquals("35.5,20.0,5.5", s.get("kpk state Steve", "pos"));
            s.run("tp Steve 45.5 113 5.5");
            s.ticks(2);
            assertEquals("3:above_the_level", s.get("kpk state Steve", "resets"));
            s.run("kpk safety lava off");
            s.run("tp Steve 45.5 6 5.5");
            s.ticks(2);
            // With the lava switch off the lava no longer resets him, so the count stays at 3.
            assertEquals("3:above_the_level", s.get("kpk state Steve", "resets"));
            s.run("attribute Steve minecraft:gravity modifier add minecraft:lvl1 -0.04 add_value");
            s.run("attribute Steve minecraft:gravity modifier add minecraft:lvl3 -0.06 add_value");
            String out = s.ticks(2);
            // Both modifiers are added while he is on level 1; the one named for level 3 is
            // removed and the level 1 one stays, so gravity is 0.08 - 0.04 = 0.040.
            assertTrue(out.contains("KPK Steve: removed the map's level 3 gravity modifier (-0.06) outside that level"), out);
            assertEquals("0.040", s.get("kpk state Steve", "gravity"));
        }
    }

    @Test
    void aFatalBlowDuringARunIsCancelled() throws Exception {
        try (Stand s = new Stand(dir)) {
            s.run("join Steve");
            s.run("kpk goto Steve 3");
            s.run("tp Steve -90 40 855");
            s.run("effect give Steve speed 60");
            assertTrue(s.run("damage Steve 5").contains("Applied 5.0 damage to Steve"));
            String out = s.run("damage Steve 30 fall");
            assertTrue(out.contains("KPK Steve fatal fall: back to the start of level 3 (no respawn)")
                    && out.contains("The damage to Steve was cancelled"), out);
            String data = s.run("data get entity Steve");
            assertTrue(data.contains("pos=-94.500,57.000,864.500") && data.contains("health=20.0")
                    && data.contains("effects=[]") && data.contains("dead=0"), data);
            assertEquals("1:fail", s.get("kpk state Steve", "resets"));
        }
    }

    @Test
    void respawnLandsOnTheChamberStartOrItsCheckpoint() throws Exception {
        Stand.mapFile(dir, "");
        try (Stand s = new Stand(dir)) {
            s.run("join Steve");
            s.run("kpk goto Steve 2");
            s.run("kpk spawnpoint Steve 0 70 0");
            s.run("gamemode creative Steve");
            s.run("damage Steve 30");
            s.run("gamemode survival Steve");
            // The respawn point 0 70 0 is not used; he lands on chamber 2's start at 70.5 10.0
            // 10.5.
            assertTrue(s.run("respawn Steve").contains("Steve respawned at 70.5 10.0 10.5"));
            s.run("kpk goto Steve 1");
            s.run("kpk spawnpoint Steve 35.5 20 5.5");
            s.run("gamemode creative Steve");
            s.run("damage Steve 30");
            s.run("gamemode survival Steve");
            // A respawn point on chamber 1's checkpoint 35.5 20 5.5 is kept.
            assertTrue(s.run("respawn Steve").contains("Steve respawned at 35.5 20.0 5.5"));
        }
    }

    @Test
    void punchArrowsFlyHitPushAndAreCleanedUp() throws Exception {
        try (Stand s = new Stand(dir)) {
            s.run("join Steve");
            assertEquals("PUNCH ok arrows=3 power=2 missed_total=0", s.reply("kpk punch Steve 3 2"));
            s.ticks(1);
            // One tick in, a single arrow is in flight, so the three go one at a time.
            assertEquals("ARROWS 1", s.reply("kpk arrows"));
            s.ticks(6);
            String data = s.run("data get entity Steve");
            // The hit does 0.5 damage and pushes him up at 0.370 and towards negative z.
            assertTrue(data.contains("health=19.5") && data.matches("(?s).*motion=-?0\\.\\d+,0\\.370,-0\\.[5-9]\\d+ .*"), data);
            assertEquals("ARROWS 0", s.reply("kpk arrows"));
            s.ticks(6);
            assertEquals("ARROWS 1", s.reply("kpk arrows"));
            // the other two miss a player who went away, and are gone 5 s after their shot
            s.run("tp Steve 100 64 100");
            s.ticks(14);
            // After the teleport the two remaining arrows miss and stay in the world.
            assertEquals("ARROWS 2", s.reply("kpk arrows"));
            Thread.sleep(5100);
            s.ticks(20);
            // 5.1 s of real time and 20 more ticks remove them.
            assertEquals("ARROWS 0", s.reply("kpk arrows"));
        }
    }
}
