package kaiser.parkour;

import com.sun.net.httpserver.HttpServer;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;

/**
 * On-screen notifications, the level sidebar and the punch bar.
 *
 * At startup a resource pack is built from the installed Minecraft's own
 * `assets/minecraft/textures/font/ascii.png` (rows 2..7 copied into
 * `font/hud.png`, one bitmap font per vertical offset) and served from a
 * local HTTP server. Players without the pack get the plain action bar and
 * the plain boss bar.
 */
final class Hud implements Listener {

    static final String OBJ = "kpk_hud";
    /** Glyph cell height in hud.png and the layout of the notification stack. */
    static final int CELL_H = 128, BASE = 10, PITCH = 12, MAX_LINES = 6, LIFE = 50, MAX_OFF = 74;

    private final KaiserParkour pl;
    private final Map<UUID, List<Note>> stacks = new HashMap<>();
    private final Map<UUID, Boolean> shown = new HashMap<>();
    private final Set<UUID> packOk = new HashSet<>();
    /** Advance (visible pixel columns + 1 spacing) per generated glyph. */
    private final int[] adv = new int[128];
    /** Vanilla ascii.png advances for ASCII 32..126, used when no usable ascii.png was found. */
    static final int[] DEFAULT_ADV = {1, 2, 4, 6, 6, 6, 6, 2, 4, 4, 4, 6, 2, 6, 2, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        6, 6, 2, 2, 5, 6, 5, 6, 7, 6, 6, 6, 6, 6, 6, 6, 6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 4, 6, 4, 6, 6, 3, 6, 6, 6, 6, 6, 5, 6, 6,
        2, 6, 5, 3, 6, 6, 6, 6, 6, 6, 6, 4, 6, 6, 6, 6, 6, 6, 4, 2, 4, 7};

    private final UUID packId = UUID.nameUUIDFromBytes("kaiser-parkour-hud".getBytes(StandardCharsets.UTF_8));
    private byte[] pack;
    private byte[] sha1;
    private String url;
    private String packSource = "";
    /** Whether font/hud.png is in the pack; otherwise notes use the plain action bar. */
    private boolean notesFancy;
    private HttpServer http;
    private String lastTitle = "";
    /** Punch bar labels: on, off. */
    static final String[] PB_TEXT = {"PUNCHES: ON", "PUNCHES: OFF"};
    static final int PB_DOWN = 10;
    static final int PB_PADX = 6, PB_PADY = 3;
    /** Punch bar background: translucent black. */
    static final int PB_BG = 0x66000000;
    private final int[] pbW = new int[2];
    private String pbState = "hide";
    /** Boss bar for players with the pack, and the plain one for the rest. */
    private BossBar pbFancy, pbPlain;
    /** Player whose level the sidebar shows. */
    private UUID focus;
    private int tick;

    static final class Note {
        final String text, color;
        int age;

        double y = -1;
        Note( String text, String color) {
            this.text = text;
            this.color = color;
        }
    }

    Hud( KaiserParkour pl) {
        this.pl = pl;
    }

    void enable() {
        try {
            buildPack();
        } catch (Exception e) {
            pl.getLogger().warning("HUD pack not made (" + e + "): notifications use the plain action bar");
        }
        Bukkit.getPluginManager().registerEvents(this, pl);
        Bukkit.getScheduler().runTaskTimer(pl, this::tickNotes, 1L, 1L);
        Bukkit.getScheduler().runTaskTimer(pl, this::sidebar, 10L, 10L);
        Bukkit.getScheduler().runTaskTimer(pl, this::punchViewers, 20L, 20L);
        // Keep death, advancement and command output out of chat.
        for ( World w : Bukkit.getWorlds())
            cleanChat(w);
        for ( Player p : Bukkit.getOnlinePlayers())
            offerPack(p);
    }

    void disable() {
        if (http != null)
            http.stop(0);
        var sb = Bukkit.getScoreboardManager().getMainScoreboard();
        var obj = sb.getObjective(OBJ);
        if (obj != null) {
            obj.unregister();
            // Give the sidebar back to level_display if nothing else holds it.
            var levelDisplay = sb.getObjective("level_display");
            if (levelDisplay != null && sb.getObjective(DisplaySlot.SIDEBAR) == null)
                levelDisplay.setDisplaySlot(DisplaySlot.SIDEBAR);
        }
    }

    private void cleanChat( World w) {
        for ( String rule : new String[] {"show_death_messages", "show_advancement_messages",
            "command_block_output", "log_admin_commands"}) {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                    "execute in " + w.getKey() + " run gamerule " + rule + " false");
            } catch (RuntimeException ignored) {
            }
        }
    }

    @EventHandler
    public void onJoin( PlayerJoinEvent e) {
        e.joinMessage(null);
        offerPack(e.getPlayer());
    }

    @EventHandler
    public void onQuit( PlayerQuitEvent e) {
        e.quitMessage(null);
        packOk.remove(e.getPlayer().getUniqueId());
        stacks.remove(e.getPlayer().getUniqueId());
        shown.remove(e.getPlayer().getUniqueId());
    }

    // --- sidebar: "LEVEL <n> / <COUNT>" (bold yellow, blank numbers) ---
    private void sidebar() {
        var sb = Bukkit.getScoreboardManager().getMainScoreboard();
        // Show the focused player's level; without one, the first online player who has a level.
        int lvl = 0;
        boolean any = !Bukkit.getOnlinePlayers().isEmpty();
        var focused = focus == null ? null : Bukkit.getPlayer(focus);
        if (focused != null) {
            lvl = pl.completed(focused) ? KaiserParkour.COUNT : pl.klevel(focused);
        } else {
            for ( var p : Bukkit.getOnlinePlayers()) {
                int level = pl.completed(p) ? KaiserParkour.COUNT : pl.klevel(p);
                if (level > 0) {
                    lvl = level;
                    break;
                }
            }
        }
        Objective o = sb.getObjective(OBJ);
        if (o == null) {
            o = sb.registerNewObjective(OBJ, Criteria.DUMMY,
                Component.text("LEVEL 1 / " + KaiserParkour.COUNT));
            o.numberFormat(NumberFormat.blank());
            lastTitle = "";
        }
        String title = "LEVEL " + Math.max(1, lvl) + " / " + KaiserParkour.COUNT;
        if (!title.equals(lastTitle)) {
            o.displayName(Component.text(title, NamedTextColor.YELLOW).decoration(TextDecoration.BOLD, true));
            lastTitle = title;
        }
        if (any && sb.getObjective(DisplaySlot.SIDEBAR) != o)
            o.setDisplaySlot(DisplaySlot.SIDEBAR);
    }

    /** Current sidebar title. */
    String sidebarTitle() {
        return lastTitle;
    }

    /** Makes the sidebar follow this player. */
    void focus( Player p) {
        if (!p.getUniqueId().equals(focus)) {
            focus = p.getUniqueId();
            Bukkit.getScheduler().runTask(pl, this::sidebar);
        }
    }

    /**
     * Sets the punch bar to on, off or hide (anything else hides it) and
     * reports its state.
     */
    String punchBar( String mode) {
        String s = mode.toLowerCase(Locale.ROOT);
        if (!s.equals("on") && !s.equals("off"))
            s = "hide";
        pbState = s;
        boolean off = s.equals("off");
        if (s.equals("hide")) {
            for ( Player p : Bukkit.getOnlinePlayers()) {
                if (pbFancy != null)
                    p.hideBossBar(pbFancy);
                if (pbPlain != null)
                    p.hideBossBar(pbPlain);
            }
        } else {
            var color = off ? NamedTextColor.RED : NamedTextColor.GREEN;
            var plain = Component.text(PB_TEXT[off ? 1 : 0], color).decoration(TextDecoration.BOLD, true);
            var bcolor = off ? BossBar.Color.RED : BossBar.Color.GREEN;
            if (pbPlain == null)
                pbPlain = BossBar.bossBar(plain, 1f, bcolor, BossBar.Overlay.PROGRESS);
            else {
                pbPlain.name(plain);
                pbPlain.color(bcolor);
            }
            var fancy = punchName(off);
            if (pbFancy == null)
                pbFancy = BossBar.bossBar(fancy, 1f, BossBar.Color.WHITE,
                    BossBar.Overlay.PROGRESS);
            else
                pbFancy.name(fancy);
            punchViewers();
        }
        int fancyN = 0;
        for ( Player p : Bukkit.getOnlinePlayers())
            if (packOk.contains(p.getUniqueId()))
                fancyN++;
        return "PUNCHBAR state=" + s + " pack=" + (pack == null ? "no" : "yes")
            + " viewers=" + fancyN + "/" + (Bukkit.getOnlinePlayers().size() - fancyN)
            + " width=" + pbW[off ? 1 : 0];
    }

    /** Shows each player the fancy bar if they loaded the pack, the plain one otherwise. */
    private void punchViewers() {
        if (pbState.equals("hide") || pbFancy == null)
            return;
        for ( Player p : Bukkit.getOnlinePlayers()) {
            boolean fancy = pack != null && packOk.contains(p.getUniqueId());
            p.showBossBar(fancy ? pbFancy : pbPlain);
            p.hideBossBar(fancy ? pbPlain : pbFancy);
        }
    }

    private Component punchName( boolean off) {
        String text = PB_TEXT[off ? 1 : 0];
        int w = pbW[off ? 1 : 0];
        int textW = bigWidth(text);

        var bg = Component.text(String.valueOf((char) (0xE100 + (off ? 1 : 0))))
            .font(Key.key("kaiser", "hud/punchbg"))
            .color(NamedTextColor.WHITE);
        // Label drawn over the background block.
        var label = Component.text(text, off ? NamedTextColor.RED : NamedTextColor.GREEN)
            .font(Key.key("kaiser", "hud/big"))
            .decoration(TextDecoration.BOLD, false);
        return Component.empty()
            .append(bg)
            .append(back(w + 1 - PB_PADX))   // step back into the block
            .append(label)
            .append(fwd((w + 1 - PB_PADX) - textW));
    }

    /** Moves right by px pixels using the space font. */
    static Component fwd( int px) {
        var b = new StringBuilder();
        for ( int k = 8; k >= 0; k--)
            if (px > 0 && (px & (1 << k)) != 0)
                b.append((char) (0xE010 + k)); // 1,2,4,...,256
        return Component.text(b.toString()).decoration(TextDecoration.BOLD, false).font(Key.key("kaiser", "hud/space"));
    }

    /** Width of text in the big font used by the punch bar. */
    int bigWidth( String s) {
        int w = 0;
        for ( char c : s.toCharArray())
            if (c == ' ')
                w += 6;
            else
                // glyph scaled by 1.5, plus 1 px spacing
                w += (int) (0.5 + (c < 128 && adv[c] > 0 ? adv[c] - 1 : 5) * 1.5) + 1;
        return w;
    }

    // --- notifications ---

    void note( Player p, String color, String text) {
        focus(p);
        var stack = stacks.computeIfAbsent(p.getUniqueId(), k -> new ArrayList<>());
        stack.add(new Note(text, color));
        while (stack.size() > MAX_LINES)
            stack.remove(0);
        // Without the pack, fall back to the plain action bar.
        if (notesFancy && packOk.contains(p.getUniqueId())) {
            render(p, stack);
        } else {
            p.sendActionBar(line(text, color, null));
        }
    }

    private void tickNotes() {
        tick++;
        for ( Player p : Bukkit.getOnlinePlayers()) {
            var stack = stacks.get(p.getUniqueId());
            if (stack == null)
                continue;
            boolean changed = stack.removeIf(n -> ++n.age >= LIFE);
            if (!notesFancy || !packOk.contains(p.getUniqueId())) {
                if (stack.isEmpty())
                    stacks.remove(p.getUniqueId());
                continue;
            }
            for ( int i = 0; i < stack.size(); i++) {
                var n = stack.get(i);
                double target = BASE + i * PITCH;
                if (n.y < 0) {
                    n.y = target;
                    changed = true;
                } else if (n.y > target) {
                    // Ease toward the target: 35% of the gap per tick, at least 1 px.
                    n.y = Math.max(target, n.y - Math.max(1, (n.y - target) * 0.35));
                    changed = true;
                }
            }
            if (stack.isEmpty()) {
                // Clear the action bar once the last note has expired.
                if (shown.remove(p.getUniqueId()) != null)
                    p.sendActionBar(Component.empty());
                stacks.remove(p.getUniqueId());
            } else if (changed || tick % 10 == 0) {        // resend now and then so the action bar stays up
                render(p,
                    stack);
            }
        }
    }

    private void render( Player p, List<Note> stack) {
        Component bar = Component.empty();
        for ( int i = 0; i < stack.size(); i++) {
            var n = stack.get(i);
            int y = (int) Math.round(n.y < 0 ? BASE + i * PITCH : n.y);
            int w = width(n.text);
            // Center each line: step back half its width, draw it, step back the rest.
            bar = bar.append(back(w / 2))
                .append(line(n.text, n.color, "hud/o" + Math.min(MAX_OFF, y)))
                .append(back(w - w / 2));
        }
        p.sendActionBar(bar);
        shown.put(p.getUniqueId(), true);
    }

    static Component line( String text, String color, String font) {
        // Color is a hex code or a named color; unknown ones fall back to white.
        var tc = color.startsWith("#") ? TextColor.fromHexString(color)
            : NamedTextColor.NAMES.value(color);
        var c = Component.text(text, tc == null ? NamedTextColor.WHITE : tc)
            .decoration(TextDecoration.BOLD, true);
        return font == null ? c : c.font(Key.key("kaiser", font));
    }

    /** Moves left by px pixels using the space font. */
    static Component back( int px) {
        var b = new StringBuilder();
        for ( int k = 8; k >= 0; k--)
            if ((px & (1 << k)) != 0)
                b.append((char) (0xE000 + k)); // 1,2,4,...,256
        return Component.text(b.toString()).decoration(TextDecoration.BOLD, false).font(Key.key("kaiser", "hud/space"));
    }

    /** Width of text in the note font, used for centering. */
    int width( String s) {
        int w = 0;
        for ( char c : s.toCharArray())
            w += (c == ' ' ? 4
                : c < 128 && adv[c] > 0 ? adv[c]
                    // characters without a known advance count as 6 px
                    : 6) + 1;
        return w;
    }

    // --- pack ---

    private void offerPack( Player p) {
        if (pack == null)
            return;
        p.setResourcePack(packId, url, sha1,
            Component.text(
                "Kaiser Interactive: on-screen Parkour notifications (made on this PC from your own Minecraft font)"),
            false);
    }

    @EventHandler
    public void onPackStatus( PlayerResourcePackStatusEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        switch (e.getStatus()) {
            case SUCCESSFULLY_LOADED -> {
                packOk.add(id);
                pl.getLogger().info("HUD pack loaded by " + e.getPlayer().getName());
            }
            case DECLINED, FAILED_DOWNLOAD, INVALID_URL, FAILED_RELOAD, DISCARDED -> {
                packOk.remove(id);
                pl.getLogger().info("HUD pack " + e.getStatus() + " by " + e.getPlayer().getName()
                    + ": notifications use the plain action bar");
            }
            default -> {
            }
        }
    }

    // --- generating the pack from the installed Minecraft ---

    String packState( Player p) {
        return pack == null ? "none" : packOk.contains(p.getUniqueId()) ? "loaded" : "offered";
    }

    String packSource() {
        return packSource;
    }

    /** Finds an installed Minecraft client jar: KAISER_MC_DIR first, then the usual launcher folders. */
    private static File findClientJar() {
        List<File> roots = new ArrayList<>();
        String env = System.getenv("KAISER_MC_DIR");
        if (env != null && !env.isBlank())
            roots.add(new File(env));
        String appData = System.getenv("APPDATA");
        if (appData != null)
            roots.add(new File(appData, ".minecraft"));
        String home = System.getProperty("user.home");
        if (appData != null)
            roots.add(new File(appData, "ModrinthApp/meta"));
        roots.add(new File(home, "curseforge/minecraft/Install"));
        roots.add(new File(home, "Library/Application Support/minecraft"));
        roots.add(new File(home, ".minecraft"));
        for ( File root : roots) {
            File versions = new File(root, "versions");
            // Prefer 26.2, otherwise the most recently modified version folder.
            File clean = new File(versions, "26.2/26.2.jar");
            if (clean.isFile())
                return clean;
            File[] dirs = versions.listFiles(File::isDirectory);
            if (dirs == null)
                continue;
            Arrays.sort(dirs, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for ( File d : dirs) {
                File jar = new File(d, d.getName() + ".jar");
                if (jar.isFile())
                    return jar;
            }
        }
        return null;
    }

    private void buildPack() throws Exception {
        File jar = findClientJar();
        BufferedImage src = null;
        if (jar != null) {
            try (ZipFile zf = new ZipFile(jar)) {
                ZipEntry e = zf.getEntry("assets/minecraft/textures/font/ascii.png");
                if (e != null) {
                    try (InputStream in = zf.getInputStream(e)) {
                        src = ImageIO.read(in);
                    }
                }
            } catch (Exception e) {
                pl.getLogger().warning("Could not read the font from " + jar + " (" + e + ")");
            }
            if (src != null && (src.getWidth() != 128 || src.getHeight() != 128))
                src = null;
        }
        notesFancy = (src != null);

        // Copy rows 2..7 (ASCII 32..127) of ascii.png into one CELL_H tall cell each
        // and measure the glyph advances.
        int GW = 8, GH = 8;
        BufferedImage hud = new BufferedImage(GW * 16, 6 * CELL_H, BufferedImage.TYPE_INT_ARGB);
        StringBuilder chars = new StringBuilder();
        for ( int row = 2; row < 8; row++) {
            chars.append(row == 2 ? "" : ",").append('"');
            for ( int c = 0; c < 16; c++) {
                int code = row * 16 + c;
                if (src != null) {
                    int maxX = -1;
                    for ( int gy = 0; gy < GH; gy++)
                        for ( int gx = 0; gx < GW; gx++) {
                            int argb = src.getRGB(c * GW + gx, row * GH + gy);
                            hud.setRGB(c * GW + gx, (row - 2) * CELL_H + gy, argb);
                            if (argb >>> 24 != 0)
                                maxX = Math.max(maxX, gx);
                        }
                    adv[code] = maxX + 2;
                } else if (code < 127) {
                    // No font available: use the stock advances.
                    adv[code] = DEFAULT_ADV[code - 32];
                }
                // DEL gets an empty slot; quote and backslash are escaped for JSON.
                chars.append(code == 127 ? "\\u0000" : code == 34 ? "\\\"" : code == 92 ? "\\\\"
                    : String.valueOf((char) code));
            }
            chars.append('"');
        }

        Map<String, byte[]> files = new HashMap<>();
        files.put("pack.mcmeta",
            ("{\"pack\":{\"description\":\"Kaiser Interactive Parkour notifications\",\"min_format\":88,\"max_format\":88}}")
                .getBytes(StandardCharsets.UTF_8));
        if (notesFancy) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(hud, "png", png);
            files.put("assets/kaiser/textures/font/hud.png", png.toByteArray());
        }
        // One note font per vertical offset, 0..MAX_OFF.
        for ( int pos = 0; notesFancy && pos <= MAX_OFF; pos++)
            files.put("assets/kaiser/font/hud/o" + pos + ".json",
                ("{\"providers\":[{\"type\":\"space\",\"advances\":{\" \":4}},"
                    + "{\"type\":\"bitmap\",\"file\":\"kaiser:font/hud.png\",\"height\":" + CELL_H
                    + ",\"ascent\":" + (7 + pos) + ",\"chars\":[" + chars + "]}]}")
                    .getBytes(StandardCharsets.UTF_8));
        // Space font: U+E000..U+E008 move left by 1,2,4..256 px, U+E010..U+E018 move right.
        StringBuilder space = new StringBuilder("{\"providers\":[{\"type\":\"space\",\"advances\":{");
        for ( int k = 0; k <= 8; k++)
            space.append(k == 0 ? "" : ",").append("\"\\u").append(String.format("%04X", 0xE000 + k))
                .append("\":").append(-(1 << k));
        for ( int k = 0; k <= 8; k++)
            space.append(",\"\\u").append(String.format("%04X", 0xE010 + k)).append("\":")
                .append(1 << k);
        // The big font reuses hud.png; without it, vanilla ascii.png with padded rows.
        int bh = 16, bascent = bh - 6;
        String hudFont = "kaiser:font/hud.png", bigChars = chars.toString();
        int bigCellH = 192;
        if (!notesFancy) {
            String baseRows = "\"" + "\\u0000".repeat(16) + "\"";
            hudFont = "minecraft:font/ascii.png";
            bigChars = baseRows + "," + baseRows + "," + chars + ",".concat(baseRows).repeat(8);
            bigCellH = 12;
        }
        files.put("assets/kaiser/font/hud/big.json",
            ("{\"providers\":[{\"type\":\"space\",\"advances\":{\" \":6}},"
                + "{\"type\":\"bitmap\",\"file\":\"" + hudFont + "\",\"height\":" + bigCellH
                + ",\"ascent\":" + (7 - bascent) + ",\"chars\":[" + bigChars + "]}]}")
                    .getBytes(StandardCharsets.UTF_8));
        // Punch bar backgrounds: one solid translucent block per label.
        int pbH = 18;
        StringBuilder pbProviders = new StringBuilder("{\"providers\":[");
        for ( int k = 0; k < 2; k++) {
            pbW[k] = bigWidth(PB_TEXT[k]) - 1 + 2 * PB_PADX;
            BufferedImage bg = new BufferedImage(pbW[k], pbH, BufferedImage.TYPE_INT_ARGB);
            for ( int px = 0; px < pbW[k]; px++)
                for ( int py = 0; py < pbH; py++)
                    bg.setRGB(px, py, PB_BG);
            ByteArrayOutputStream bgOut = new ByteArrayOutputStream();
            ImageIO.write(bg, "png", bgOut);
            files.put("assets/kaiser/textures/font/punch_bg" + k + ".png", bgOut.toByteArray());
            pbProviders.append(k == 0 ? "" : ",")
                .append("{\"type\":\"bitmap\",\"file\":\"kaiser:font/punch_bg").append(k)
                .append(".png\",\"height\":").append(pbH)
                .append(",\"ascent\":").append(7 - (bascent - PB_PADY))
                .append(",\"chars\":[\"\\u").append(String.format("%04X", 0xE100 + k)).append("\"]}");
        }
        files.put("assets/kaiser/font/hud/punchbg.json",
            pbProviders.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        // Blank out the white boss bar sprites so only the label and its block show.
        BufferedImage transparent = new BufferedImage(182, 5, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream blank = new ByteArrayOutputStream();
        ImageIO.write(transparent, "png", blank);
        for ( String sprite : new String[] {"white_background", "white_progress"})
            files.put("assets/minecraft/textures/gui/sprites/boss_bar/" + sprite + ".png",
                blank.toByteArray());
        files.put("assets/kaiser/font/hud/space.json",
            space.append("}}]}").toString().getBytes(StandardCharsets.UTF_8));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zo = new ZipOutputStream(zip)) {
            for ( String name : files.keySet().stream().sorted().toList()) {
                ZipEntry z = new ZipEntry(name);
                z.setTime(0);
                zo.putNextEntry(z);
                zo.write(files.get(name));
                zo.closeEntry();
            }
        }
        pack = zip.toByteArray();
        sha1 = MessageDigest.getInstance("SHA-1").digest(pack);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/kaiser_hud.zip", ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/zip");
            ex.sendResponseHeaders(200, pack.length);
            ex.getResponseBody().write(pack);
            ex.close();
        });
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/kaiser_hud.zip";
        packSource = notesFancy ? jar.getParentFile().getName() : "built-in (no client jar found)";
        pl.getLogger().info("HUD pack ready (" + pack.length / 1024 + " KB, font from Minecraft "
            + packSource + "): " + url);
    }
}
