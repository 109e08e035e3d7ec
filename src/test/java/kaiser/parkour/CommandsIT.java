/*
 * Drives the kpk console command through a Stand opened on a fresh temporary folder and checks the
 * text each command prints. run returns a command's whole output, reply is compared with one
 * answer line without its newline, get picks one key=value field out of a command's output, and
 * ticks advances the server and returns what it printed. Each test closes its Stand through
 * try-with-resources, and the safety test opens a second Stand on the same folder to show that
 * settings written by the first are read back.
 */
package kaiser.parkour;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3-7, 11 and 16-19: the console commands of kpk. */
class CommandsIT {
    @TempDir
    Path dir;

    @Test
    void refusesPlayersAndAnswersErrorsAndUsage() throws Exception {
        try (Stand s = new Stand(dir)) {
            s.run("join Steve");
            // The same command typed in chat by a player gets only a private refusal, so kpk
            // answers from the console side alone.
            assertEquals("(to Steve) Console / RCON only.\n", s.run("chat Steve /kpk state Steve"));
            assertEquals("ERR java.lang.IllegalArgumentException: player Alex is not online\n", s.run("kpk state Alex"));
            // Only the prefix is checked, because the rest of the line is the number parser's own
            // message for the word three.
            assertTrue(s.run("kpk goto Steve three").startsWith("ERR java.lang.NumberFormatException"));
            assertTrue(s.run("kpk state").startsWith("ERR java.lang.ArrayIndexOutOfBoundsException"));
            // A bare kpk and an unknown subcommand such as fly both get exactly this usage line.
            String usage = "ERR usage: kpk state|goto|newrun|unstuck|safety|punch|note|hud|start|block|arrows|celebrate|victory\n";
            assertEquals(usage, s.run("kpk"));
            assertEquals(usage, s.run("kpk fly"));
        }
    }

    @Test
    void stateDescribesThePlayer() throws Exception {
        try (Stand s = new Stand(dir)) {
            s.run("join Steve");
            // A player who has just joined has every counter at zero, stands at 0.5,64.0,0.5 with
            // gravity 0.080, and shows resets=0:- because no reset has a cause yet.
            assertEquals("STATE klevel=0 level=0 region=0 completed=0 dead=0 ingame=0 hub=0 mode=survival world=world"
                    + " pos=0.5,64.0,0.5 gravity=0.080 resets=0:- celebrating=0 finish=0 checkpoint=0 inblock=0"
                    + " levels=100 map=pp3\n", s.run("kpk state Steve"));
        }
    }

    @Test
    void gotoAndNewrunStartAChamber() throws Exception {
        try (Stand s = new Stand(dir)) {
            s.run("scoreboard objectives add level dummy");
            s.run("join Steve");
            s.run("damage Steve 30");
            // 30 damage kills the 20-health player, and goto answers wait dead instead of moving a
            // dead player.
            assertEquals("GOTO wait dead\n", s.run("kpk goto Steve 3"));
            s.run("respawn Steve");
            String out = s.run("kpk goto Steve 3");
            assertTrue(out.endsWith("GOTO ok level=3\n"), out);
            assertTrue(out.contains("Function time:start would run as Steve"), out);
            String state = s.run("kpk state Steve");
            // Chamber 3's start is -94.5,57.0,864.5, and the next line shows the same point set as
            // the respawn point, printed with two decimals.
            assertTrue(state.contains("klevel=3 level=3 region=3 ") && state.contains("pos=-94.5,57.0,864.5"), state);
            assertEquals("-94.50,57.00,864.50", s.get("data get entity Steve", "respawn"));
            // a run that goes on is not fresh: no start function
            out = s.run("kpk goto Steve 500");
            // Asking for 500 ends at level=100, the last chamber.
            assertTrue(out.endsWith("GOTO ok level=100\n") && !out.contains("Function"), out);
            s.run("kpk goto Steve 99");
            s.run("tag Steve add finished");
            s.ticks(6);
            assertEquals("1", s.get("kpk state Steve", "completed"));
            // newrun starts over at level 1 and sets completed back to 0.
            assertEquals("GOTO ok level=1", s.reply("kpk newrun Steve"));
            state = s.run("kpk state Steve");
            assertTrue(state.contains("klevel=1 level=1 region=1 completed=0"), state);
        }
    }

    @Test
    void unstuckGoesBackToTheChamberStartWithACooldown() throws Exception {
        try (Stand s = new Stand(dir)) {
            s.run("join Steve");
            s.run("kpk goto Steve 5");
            s.run("tp Steve -45 40 860");
            assertEquals("UNSTUCK ok level=5", s.reply("kpk unstuck Steve"));
            // Unstuck puts Steve back on chamber 5's start and counts one reset with the cause
            // unstuck.
            assertEquals("-52.5,52.0,856.5", s.get("kpk state Steve", "pos"));
            assertEquals("1:unstuck", s.get("kpk state Steve", "resets"));
            assertEquals("UNSTUCK wait cooldown\n", s.run("kpk unstuck Steve"));
            // Only real time passes here, with no ticks run, and 2.1 s of it is enough to lift the
            // cooldown.
            Thread.sleep(2100);
            assertEquals("UNSTUCK ok level=5", s.reply("kpk unstuck Steve"));
        }
    }

    @Test
    void safetySettingsAreSavedAndKept() throws Exception {
        try (Stand s = new Stand(dir)) {
            assertEquals("SAFETY lava=on void=on\n", s.run("kpk safety"));
            assertEquals("SAFETY lava=off void=on\n", s.run("kpk safety lava off"));
            // Any word other than on, here maybe, turns a switch off.
            assertEquals("SAFETY lava=off void=off\n", s.run("kpk safety void maybe"));
            assertEquals("ERR usage: kpk safety lava|void on|off\n", s.run("kpk safety fire on"));
        }
        // After the Stand closes, safety.yml holds the lava switch as auto_reset_lava: false.
        assertTrue(Files.readString(dir.resolve("plugins/KaiserParkour/safety.yml")).contains("auto_reset_lava: false"));
        try (Stand s = new Stand(dir)) {
            assertEquals("SAFETY lava=off void=off\n", s.run("kpk safety"));
        }
    }

    @Test
    void hudTellsSidebarPackFontAndWidth() throws Exception {
        try (Stand s = new Stand(dir)) {
            s.run("join Steve");
            // Right after joining, the sidebar is empty and the pack only offered; width_test=54
            // goes with the built-in font, while the client font in the HUD tests gives 21.
            assertEquals("HUD sidebar= pack=offered font=built-in (no client jar found) width_test=54\n", s.run("kpk hud Steve"));
            s.ticks(10);
            // Ten ticks later the pack is loaded and the sidebar reads LEVEL_1_/_100, with
            // underscores where the screen shows spaces.
            assertEquals("HUD sidebar=LEVEL_1_/_100 pack=loaded font=built-in (no client jar found) width_test=54\n",
                    s.run("kpk hud Steve"));
        }
    }

    @Test
    void spawnpointTellsACheckpointOfTheChamber() throws Exception {
        // mapFile is called on the folder before the Stand opens, and the chamber coordinates in
        // this test belong to the map it sets up.
        Stand.mapFile(dir, "");
        try (Stand s = new Stand(dir)) {
            s.run("join Steve");
            s.run("kpk goto Steve 1");
            // 36 21 6 is checkpoint 1 of chamber 1, while 38 21 6, two blocks away, matches none
            // and gives checkpoint=0.
            assertEquals("SPAWNPOINT ok checkpoint=1\n", s.run("kpk spawnpoint Steve 36 21 6"));
            assertEquals("1", s.get("kpk state Steve", "checkpoint"));
            assertEquals("SPAWNPOINT ok checkpoint=0\n", s.run("kpk spawnpoint Steve 38 21 6"));
            s.run("kpk goto Steve 2");
            // After goto 2 the same point gives 0, because a checkpoint counts only in its own
            // chamber.
            assertEquals("SPAWNPOINT ok checkpoint=0\n", s.run("kpk spawnpoint Steve 36 21 6"));
        }
    }

    @Test
    void lowestStartAndBlockReadAndChangeTheMap() throws Exception {
        try (Stand s = new Stand(dir)) {
            assertEquals("LOWEST 0", s.reply("kpk lowest 1"));
            s.run("setblock -110 20 850 stone");
            s.run("setblock -110 35 850 stone");
            String out = s.run("kpk lowest 2");
            // Of the two stones, the lower one at y 20 is the answer, and the void reset line sits
            // 5 below it: 20 - 5 = 15.
            assertTrue(out.contains("KPK level 2: lowest block y=20 (void reset below 15)") && out.endsWith("LOWEST 20\n"), out);
            // chamber 5 starts at y 40: a block below it in its columns is not its lowest
            s.run("setblock -50 20 850 stone");
            s.run("setblock -50 45 850 stone");
            assertEquals("LOWEST 45", s.reply("kpk lowest 5"));
            assertEquals("BLOCK stone\n", s.run("kpk block -110 20 850"));
            assertEquals("BLOCK air\n", s.run("kpk block -110 21 850"));
            // start moves chamber 2's start to -110 21 850 with yaw 90; goto then lands on the
            // block centre, x and z each plus 0.5.
            assertEquals("START set 2\n", s.run("kpk start 2 -110 21 850 90"));
            s.run("join Steve");
            s.run("kpk goto Steve 2");
            assertEquals("-109.5,21.0,850.5", s.get("kpk state Steve", "pos"));
        }
    }
}
