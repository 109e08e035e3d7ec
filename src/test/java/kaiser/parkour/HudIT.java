/*
 * Tests the HUD resource pack, action-bar notes, the punch bar and the shared sidebar.
 * installClient places a fake 1.21.4 client jar under the server's home so that the pack's font
 * comes from its ascii.png; without it the built-in font is used, which shows in the boot log and
 * in width_test. Several tests let Alex join with nopack, so that a player with the pack can be
 * compared with one without.
 */
package kaiser.parkour;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 9, 10, 26 and 27: the resource pack, notes, the punch bar and the sidebar. */
class HudIT {
    @TempDir
    Path dir;

    /** An installed client 1.21.4 in the server's home, with a 128 x 128 ascii.png. */
    private void installClient() throws Exception {
        // The jar goes where a launcher keeps its version jars, under
        // home/.minecraft/versions/1.21.4.
        Path jar = Files.createDirectories(dir.resolve("home/.minecraft/versions/1.21.4")).resolve("1.21.4.jar");
        BufferedImage font = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        // Each pixel row y from 16 to 63 gets one white pixel at x = y % 16 * 8, the left column
        // of an 8-pixel glyph cell; y 17, for one, gives x 8, cell column 1 of cell row 2.
        for (int y = 16; y < 64; y++) font.setRGB(y % 16 * 8, y, 0xFFFFFFFF);
        try (OutputStream out = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("assets/minecraft/textures/font/ascii.png"));
            ImageIO.write(font, "png", zip);
        }
    }

    @Test
    void thePackIsBuiltFromTheClientFontServedAndLoaded() throws Exception {
        installClient();
        try (Stand s = new Stand(dir)) {
            // Boot names the font source and the local http address the pack is served from.
            assertTrue(s.boot.contains("font from Minecraft 1.21.4): http://127.0.0.1:"), s.boot);
            String join = s.run("join Steve") + s.run("join Alex nopack");
            // Join messages stay out of the output.
            assertFalse(join.contains("joined the game"), join);
            assertTrue(s.ticks(1).contains("HUD pack loaded by Steve"));
            assertEquals("HUD sidebar= pack=loaded font=1.21.4 width_test=21", s.reply("kpk hud Steve"));
            assertTrue(s.run("screen Steve").contains("pack=successfully_loaded"));
            assertTrue(s.reply("kpk hud Alex").contains("pack=offered"));
            // Alex declined, yet kpk hud still shows his pack as offered.
            assertTrue(s.run("screen Alex").contains("pack=declined"));
            assertFalse(s.run("quit Steve").contains("left the game"));
        }
    }

    @Test
    void withoutAClientThePackHasTheBuiltInAdvancesAndDeathsStayOutOfChat() throws Exception {
        try (Stand s = new Stand(dir)) {
            // Without the jar, boot falls back to the built-in font and turns death messages off,
            // so a 40-damage death prints no died line.
            assertTrue(s.boot.contains("font from Minecraft built-in (no client jar found))"), s.boot);
            assertTrue(s.boot.contains("Gamerule show_death_messages is now set to: false"), s.boot);
            s.run("join Steve");
            assertFalse(s.run("damage Steve 40").contains("died"));
        }
    }

    @Test
    void notesStackCentredWithTheFontPackAndArePlainWithout() throws Exception {
        installClient();
        try (Stand s = new Stand(dir)) {
            s.run("join Steve");
            s.run("join Alex nopack");
            s.ticks(1);
            assertEquals("NOTE ok", s.reply("kpk note Steve gold Hello there"));
            s.run("kpk note Steve #FF0000 Second");
            String screen = s.run("screen Steve");
            assertTrue(screen.matches("(?s).*actionbar=\"\\\\uE0.*Hello there.*Second.*\\\\uE0.*\".*"), screen);
            s.ticks(50);
            // 50 ticks later the bar is empty again, and without the pack a note is just its text.
            assertTrue(s.run("screen Steve").contains("actionbar=\"\""));
            s.run("kpk note Alex red Plain words");
            assertTrue(s.run("screen Alex").contains("actionbar=\"Plain words\""));
        }
    }

    @Test
    void thePunchBarShowsEachPlayerTheRightBar() throws Exception {
        try (Stand s = new Stand(dir)) {
            s.run("join Steve");
            s.run("join Alex nopack");
            s.ticks(1);
            assertTrue(s.reply("kpk punchbar on").startsWith("PUNCHBAR state=on pack=yes viewers=1/1 width="));
            assertTrue(s.run("screen Steve").matches("(?s).*bossbars=\\[\"\\\\uE100.*PUNCHES: ON.*\"].*"));
            assertTrue(s.run("screen Alex").contains("bossbars=[\"PUNCHES: ON\"]"));
            s.run("kpk punchbar off");
            assertTrue(s.run("screen Alex").contains("bossbars=[\"PUNCHES: OFF\"]"));
            // hide removes the bar for both players.
            assertTrue(s.reply("kpk punchbar hide").startsWith("PUNCHBAR state=hide"));
            assertTrue(s.run("screen Steve").contains("bossbars=[]"));
            assertTrue(s.run("screen Alex").contains("bossbars=[]"));
        }
    }

    @Test
    void theSidebarFollowsThePlayerLastFocused() throws Exception {
        try (Stand s = new Stand(dir)) {
            s.run("join Steve");
            s.run("join Alex");
            s.run("kpk goto Steve 3");
            s.run("kpk goto Alex 7");
            s.ticks(10);
            // The sidebar is shared: Alex was moved last, so Steve too sees LEVEL 7.
            assertTrue(s.run("screen Steve").contains("sidebar=\"LEVEL 7 / 100\""));
            s.run("kpk note Steve white hi");
            s.ticks(1);
            // A note to Steve moves the focus to him, and Alex then sees LEVEL 3.
            assertTrue(s.run("screen Alex").contains("sidebar=\"LEVEL 3 / 100\""));
        }
    }
}
