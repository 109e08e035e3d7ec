/*
 * Runs a small two-level dropper map end to end. book writes kaiser_levels.json and, if given,
 * dropper_levels.json into the world folder before a Stand opens, since the plugin reads them at
 * boot; it then builds the levels over later ticks and notes each built level's hash in
 * dropper_built.json so that a later boot skips them. The play test takes one player through a
 * fall, fails, portals, a part 2 and the victory stage, using dropThroughPortal to fake each fall
 * with three moves and one tick.
 */
package kaiser.parkour;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 20 and 29-34: a dropper map, loaded, built, played, turned, lit and protected. */
class DropperIT {
    @TempDir
    Path dir;

    /**
     * Level 1 starts on a glass block at 0 99 0 above its portal at y 60, with a wall at x -8 and a
     * floor in the corner 3..8. Level 2 starts at 200 99 0 and has a part 2 at 300 99 0 with a spinner
     * at y 80. The victory stage is a gold floor under 100.5 200 0.5.
     */
    private void book(String levels) throws Exception {
        // The files must be in place before each Stand opens, because they are read only when it
        // boots; the first test reopens the Stand after each change.
        Files.createDirectories(dir.resolve("world"));
        Files.writeString(dir.resolve("world/kaiser_levels.json"), "{\"name\":\"Test Drop\",\"map\":\"dropper_test\","
                + "\"creator\":\"Kaiser Tests\",\"starts\":[[0,100,0],[200,100,0]],"
                + "\"regions\":[[-8,40,-8,16,61,16],[170,40,-30,60,70,60]]}");
        // null leaves dropper_levels.json out, which boot reports as missing.
        if (levels != null) Files.writeString(dir.resolve("world/dropper_levels.json"), levels);
    }

    /**
     * Level 1 has a checker wall, a floor and a portal, and level 2 has a part 2 with one spinner
     * at 300 80 0 whose hub is gold_block. The hashes a1 and b1 are what the build ledger records,
     * and portal_rgb appears both with and without a leading #.
     */
    private static final String LEVELS = "{\"levels\":["
            + "{\"n\":1,\"name\":\"One\",\"palette\":\"stone\",\"hash\":\"a1\",\"start\":[0,100,0,0,0],"
            + "\"start_box\":[0,99,0,0,99,0],\"portal\":[-1,60,-1,1,60,1],\"region\":[-8,40,-8,16,61,16],"
            + "\"kill_y\":40,\"half\":0,\"portal_rgb\":\"#FF00FF\",\"ops\":[[\"fill\",0,99,0,0,99,0,\"glass\"],"
            + "[\"fill\",3,50,3,8,50,8,\"stone\"],[\"wall\",-8,51,-8,-8,70,8,\"checker\",2,\"white_concrete\","
            + "\"black_concrete\",\"red_concrete\"],[\"portal\",-1,60,-1,1,60,1]]},"
            + "{\"n\":2,\"name\":\"Two\",\"palette\":\"glass\",\"hash\":\"b1\",\"start\":[200,100,0,0,0],"
            + "\"start_box\":[200,99,0,200,99,0],\"portal\":[199,60,-1,201,60,1],\"region\":[170,40,-30,60,70,60],"
            + "\"kill_y\":40,\"half\":0,\"portal_rgb\":\"00FFFF\",\"ops\":[[\"fill\",200,99,0,200,99,0,\"glass\"],"
            + "[\"portal\",199,60,-1,201,60,1],[\"fill\",300,99,0,300,99,0,\"glass\"],[\"portal\",299,60,-1,301,60,1]],"
            + "\"part2\":{\"start\":[300,100,0,0,0],\"start_box\":[300,99,0,300,99,0],\"portal\":[299,60,-1,301,60,1],"
            + "\"region\":[290,40,-10,20,70,20],\"kill_y\":40,\"half\":0,\"portal_rgb\":\"00FF00\",\"spinners\":[{\"x\":300,"
            + "\"y\":80,\"z\":0,\"r\":4,\"arms\":2,\"width\":1,\"speed\":15,\"dir\":1,\"phase\":0,\"block\":\"red_concrete\","
            + "\"hub\":\"gold_block\"}]}}],"
            + "\"victory\":{\"ops\":[[\"fill\",95,199,-5,105,199,5,\"gold_block\"]],\"at\":[100.5,200,0.5]}}";

    /** After the grace, falls from the start at x z (beside the start block) through the portal at px pz. */
    private static String dropThroughPortal(Stand s, boolean grace, double x, double z, double px, double pz) {
        // The six-tick wait is the same pause the other tests leave after a reset before moving
        // again.
        if (grace) s.ticks(6);
        s.run("move Steve " + x + " 100 " + z);
        // The fall stops at y 62, just above the portal layer at y 60, before stepping onto it at
        // px pz; the final tick returns what the plugin printed in reply.
        s.run("move Steve " + x + " 62 " + z);
        s.run("move Steve " + px + " 60.5 " + pz);
        return s.ticks(1);
    }

    @Test
    void loadsTheBookAndSetsTheWorldUp() throws Exception {
        try (Stand s = new Stand(dir)) {
            assertEquals("DROPPER off", s.reply("kpk dropper"));
        }
        book(null);
        try (Stand s = new Stand(dir)) {
            assertTrue(s.boot.contains("[SEVERE] [KaiserParkour] Dropper: dropper_levels.json is missing in "), s.boot);
            assertEquals("DROPPER off", s.reply("kpk dropper"));
        }
        // A level with only its number cannot be read, and the feature stays off.
        book("{\"levels\":[{\"n\":1}]}");
        try (Stand s = new Stand(dir)) {
            assertTrue(s.boot.contains("[SEVERE] [KaiserParkour] Dropper: dropper_levels.json could not be read"), s.boot);
            assertEquals("DROPPER off", s.reply("kpk dropper"));
        }
        book(LEVELS);
        try (Stand s = new Stand(dir)) {
            // Loading the book also holds time at 6000, clears storms and turns fall damage off.
            assertTrue(s.boot.contains("Dropper: 2 levels loaded, 0 already built")
                    && s.boot.contains("Gamerule advance_time is now set to: false")
                    && s.boot.contains("Gamerule fall_damage is now set to: false"), s.boot);
            assertEquals(6000, s.server.getWorld().getTime());
            assertFalse(s.server.getWorld().hasStorm());
            assertEquals("DROPPER levels=2 built=0 building=0 op=0 blocks=0 victory=0", s.reply("kpk dropper"));
        }
    }

    @Test
    void buildsInTheBackgroundKeepsALedgerAndRebuildsOnRequest() throws Exception {
        book(LEVELS);
        try (Stand s = new Stand(dir)) {
            String out = s.ticks(21);
            // Within 21 ticks the victory stage and both levels are built.
            assertTrue(out.contains("Dropper: building the victory stage") && out.contains("Dropper: built level 2 (2/2)"), out);
            assertTrue(s.reply("kpk dropper").matches("DROPPER levels=2 built=2 building=0 op=\\d+ blocks=\\d+ victory=1"));
            // The ledger keys levels by number, with 0 for the victory stage, and stores each
            // level's hash.
            assertEquals("{\"0\":\"victory\",\"1\":\"a1\",\"2\":\"b1\"}",
                    Files.readString(dir.resolve("world/dropper_built.json")));
            assertEquals("BLOCK white_concrete", s.reply("kpk block -8 52 0"));
            // The checker wall with size 2 puts y 52 and y 54, at the same x and z, in squares of
            // different colours.
            assertEquals("BLOCK black_concrete", s.reply("kpk block -8 54 0"));
            assertEquals("BLOCK end_portal", s.reply("kpk block 0 60 0"));
            // touch says whether a point stands on a level's start box: the glass top at y 100
            // counts, and y 90 below it does not.
            assertEquals("TOUCH 1", s.reply("kpk dropper touch 0.5 100 0.5"));
            assertEquals("TOUCH 0", s.reply("kpk dropper touch 0.5 90 0.5"));
        }
        try (Stand s = new Stand(dir)) {
            // The second boot reads the ledger and, with nothing changed, builds nothing in 25
            // ticks.
            assertTrue(s.boot.contains("Dropper: 2 levels loaded, 2 already built"), s.boot);
            assertFalse(s.ticks(25).contains("Dropper: building"));
            assertEquals("BLOCK glass", s.reply("kpk block 0 99 0"));
            s.run("setblock 5 70 5 stone");
            s.run("setblock 0 99 0 air");
            // rebuild 1 clears the stray stone and puts the removed start glass back within one
            // tick.
            s.run("kpk dropper rebuild 1");
            assertTrue(s.ticks(1).contains("Dropper: built level 1 (2/2)"));
            assertEquals("BLOCK air", s.reply("kpk block 5 70 5"));
            assertEquals("BLOCK glass", s.reply("kpk block 0 99 0"));
            // A budget of 1 holds rebuild 2 back, still building=2 after a tick, while 45 lets it
            // finish within two more.
            s.run("kpk dropper budget 1");
            s.run("kpk dropper rebuild 2");
            s.ticks(1);
            assertTrue(s.reply("kpk dropper").contains(" building=2 "));
            s.run("kpk dropper budget 45");
            assertTrue(s.ticks(2).contains("Dropper: built level 2 (2/2)"));
        }
    }

    @Test
    void aRunGoesThroughPortalsPartsAndLevelsToTheVictoryAndFailsBackToTheStart() throws Exception {
        book(LEVELS);
        try (Stand s = new Stand(dir)) {
            s.run("join Steve");
            // Three ticks in, well before the 21 ticks the build test waits, the new player stands
            // on the victory stage's point.
            s.ticks(3);
            assertEquals("100.5,200.0,0.5", s.get("kpk state Steve", "pos"));
            s.ticks(20);
            s.run("quit Steve");
            s.run("join Steve");
            s.ticks(9);
            // Rejoining once the levels are built puts him on level 1's start, with no reset yet,
            // shown as 0:none.
            assertTrue(s.run("kpk state Steve").contains("pos=0.5,100.0,0.5 gravity=0.080 resets=0:none"));
            s.run("move Steve 3.5 100 0.5");
            s.run("move Steve 3.5 95 0.5");
            // Falling from y 100 to 95 after stepping off the start block arms the run.
            assertEquals("1", s.get("kpk state Steve", "armed"));
            // With the usual player half-width of 0.3, x -6.7 puts his side at -7.0, the face of
            // the wall block at x -8, so the touch sends him back with fails=1.
            s.run("move Steve -6.7 65 0.5");
            s.ticks(1);
            String state = s.run("kpk state Steve");
            assertTrue(state.contains("pos=0.5,100.0,0.5") && state.contains("armed=0 fails=1 last=touch"), state);
            s.ticks(6);
            s.run("move Steve -4.5 100 -4.5");
            // y 39 is below kill_y 40, so this fail is recorded as void.
            s.run("move Steve -4.5 39 -4.5");
            s.ticks(1);
            assertEquals("void", s.get("kpk state Steve", "last"));
            s.ticks(6);
            s.run("move Steve 5.5 100 5.5");
            s.run("move Steve 5.5 60 5.5");
            // Landing on the floor at y 50 in the 3..8 corner is a fail too, the third reset,
            // recorded as landed.
            s.run("tp Steve 5.5 51 5.5");
            s.ticks(1);
            state = s.run("kpk state Steve");
            assertTrue(state.contains("resets=3:fail") && state.contains("last=landed"), state);
            s.run("tp Steve 5 70 5");
            assertEquals("UNSTUCK ok level=1", s.reply("kpk unstuck Steve"));
            assertEquals("0.5,100.0,0.5", s.get("kpk state Steve", "pos"));
            // level 2 unbuilt: the player stays
            s.ticks(6);
            // At a budget of 1, level 2 is still being rebuilt when Steve passes the portal, so he
            // gets the loading notice and stays on level 1.
            s.run("kpk dropper budget 1");
            s.run("kpk dropper rebuild 2");
            dropThroughPortal(s, false, 2.5, 0.5, 0.5, 0.5);
            assertTrue(s.run("screen Steve").contains("actionbar=\"NEXT LEVEL LOADING\""));
            assertEquals("0.5,100.0,0.5", s.get("kpk state Steve", "pos"));
            s.run("kpk dropper budget 20");
            s.ticks(30);
            // After 30 ticks at budget 20 level 2 is ready, and the same fall takes him into it.
            assertTrue(dropThroughPortal(s, true, 2.5, 0.5, 0.5, 0.5).contains("KPK Steve reached level 2 (dropper portal)"));
            s.run("quit Steve");
            s.run("join Steve");
            s.ticks(3);
            assertEquals("200.5,100.0,0.5", s.get("kpk state Steve", "pos"));
            // Level 2's portal leads to its part 2, with a PART II title and part=2 in state.
            assertTrue(dropThroughPortal(s, true, 202.5, 0.5, 200.5, 0.5).contains("KPK Steve reached part 2 of level 2"));
            assertTrue(s.run("screen Steve").contains("title=\"PART II\""));
            state = s.run("kpk state Steve");
            assertTrue(state.contains("pos=300.5,100.0,0.5") && state.contains("part=2"), state);
            String out = dropThroughPortal(s, true, 306.5, 0.5, 300.5, 0.5);
            // Part 2's portal ends the last level and starts the victory celebration on the stage
            // at 100.5,200,0.5.
            assertTrue(out.contains("KPK Steve completed all 2 levels") && out.contains("KPK Steve: victory celebration"), out);
            state = s.run("kpk state Steve");
            assertTrue(state.contains("completed=1") && state.contains("pos=100.5,200.0,0.5") && state.contains("celebrating=1"), state);
            s.run("tp Steve 0 0 0");
            s.run("quit Steve");
            s.run("join Steve");
            s.ticks(3);
            // After completing the run he comes back to the victory stage on rejoin, though he
            // left from 0 0 0.
            assertEquals("100.5,200.0,0.5", s.get("kpk state Steve", "pos"));
        }
    }

    @Test
    void spinnersTurnOnForcedLevelsAndLevelsThatPlayersAreOn() throws Exception {
        book(LEVELS);
        try (Stand s = new Stand(dir)) {
            s.ticks(21);
            String still = s.run("kpk cells 296 80 -4 304 80 4");
            s.ticks(2);
            // With no player on level 2 and nothing forced, its spinner stays still.
            assertEquals(still, s.run("kpk cells 296 80 -4 304 80 4"));
            // spintest 2 forces level 2 on, and from the next tick its spinner changes every tick;
            // calling it again takes level 2 off the list and reports a nonzero cells count.
            assertEquals("SPINTEST levels=[2] cells=0", s.reply("kpk dropper spintest 2"));
            s.ticks(1);
            String before = s.run("kpk cells 296 80 -4 304 80 4");
            s.ticks(1);
            assertNotEquals(before, s.run("kpk cells 296 80 -4 304 80 4"));
            assertEquals("BLOCK gold_block", s.reply("kpk block 300 80 0"));
            assertTrue(s.reply("kpk dropper spintest 2").matches("SPINTEST levels=\\[] cells=[1-9]\\d*"));
            s.run("join Steve");
            s.ticks(3);
            s.run("kpk goto Steve 2");
            before = s.run("kpk cells 296 80 -4 304 80 4");
            s.ticks(1);
            assertNotEquals(before, s.run("kpk cells 296 80 -4 304 80 4"));
            // A player on level 2 sets it turning as well, and state ends with a nonzero spinners
            // count.
            assertTrue(s.run("kpk state Steve").matches("(?s).* spinners=[1-9]\\d*\n"));
        }
    }

    @Test
    void theCurrentPortalGlowsForItsPlayer() throws Exception {
        book(LEVELS);
        try (Stand s = new Stand(dir)) {
            s.ticks(21);
            s.run("join Steve");
            s.ticks(3);
            s.run("screen Steve");
            s.ticks(8);
            // Steve's current portal shows 14 particles to him in adventure mode and none once he
            // is in creative.
            assertTrue(s.run("screen Steve").contains(" particles=14"));
            s.run("gamemode creative Steve");
            s.ticks(8);
            assertTrue(s.run("screen Steve").contains(" particles=0"));
        }
    }

    @Test
    void playersAreProtectedAndPunchesKnockEvenWhenTheyMiss() throws Exception {
        book(LEVELS);
        try (Stand s = new Stand(dir)) {
            s.ticks(21);
            s.run("join Steve");
            s.ticks(3);
            assertEquals("adventure", s.get("kpk state Steve", "mode"));
            assertTrue(s.run("damage Steve 5 fall").contains("The damage to Steve was cancelled"));
            assertTrue(s.run("damage Steve 5 void").contains("The damage to Steve was cancelled"));
            s.ticks(1);
            // The cancelled void damage still counts as a void fail on the next tick.
            assertEquals("void", s.get("kpk state Steve", "last"));
            assertTrue(s.run("hunger Steve 5").contains("The food change of Steve was cancelled"));
            s.run("tp Steve 0.5 61 0.5");
            // Stepping down onto the portal from a teleport at y 61 does not use it.
            assertFalse(s.run("move Steve 0.5 60.2 0.5").contains("used the portal"));
            s.run("kpk unstuck Steve");
            s.run("kpk punch Steve 1 1");
            // A punch that hits does 0.5 damage within three ticks, and two ticks later health is
            // full again.
            assertTrue(s.ticks(3).contains("Applied 0.5 damage to Steve"));
            s.ticks(2);
            assertTrue(s.run("data get entity Steve").contains("health=20.0"));
            // a fast fall leads the aim far below the player
            s.ticks(6);
            s.run("move Steve 3.5 100 0.5");
            s.run("move Steve 3.5 90 0.5");
            // After a ten-block fall the arrow misses, the knockback still comes within seven
            // ticks, and missed_total goes from 0 to 1.
            assertTrue(s.reply("kpk punch Steve 1 1").endsWith("missed_total=0"));
            assertTrue(s.ticks(7).contains("KPK Steve PUNCH arrow missed: knockback given anyway"));
            assertTrue(s.reply("kpk punch Steve 1 1").endsWith("missed_total=1"));
        }
    }
}
