/*
 * Tracks each player's progress through the map's chambers and pulls them back when they drift, as
 * a Bukkit plugin. The chamber reached is stored as a persistent `klevel` integer and checked
 * against the scoreboard objective `level`. A `guard` timer compares both values with the chamber
 * region under the player's feet. Damage and respawn handlers turn deaths during a run into
 * recoveries at the chamber start or a checkpoint. A console command dispatches state queries,
 * teleports, PUNCH arrow volleys and map tools. The static tables `STARTS`, `REGIONS`,
 * `CHECKPOINTS`, `FINISH` and `COUNT` are shared by every method, and `loadLevels` can replace
 * them once during `onEnable`.
 */
package kaiser.parkour;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Kaiser Parkour: verfolgt den Fortschritt der Spieler durch die Kammern der
 * Mappe (persistentes klevel neben dem Scoreboard-Wert level), holt sie bei
 * Abweichungen zurueck, feuert PUNCH-Pfeile und nimmt Konsolenbefehle an.
 *
 * Befehle (nur Konsole / RCON):
 *   kpk state <spieler>      … "STATE klevel=N level=M completed=0/1 ..."
 *   kpk goto <spieler> <N>   … zum Start von Kammer N
 *   kpk newrun <spieler>     … zurueck auf Kammer 1, neuer Durchgang
 *   kpk punch <spieler> <N> <S> …
 */
public final class KaiserParkour extends JavaPlugin implements CommandExecutor, Listener {

    // Die Starts der hundert Kammern (x y z yaw pitch).
    static int[][] STARTS = {
{-137,52,853,270,0},{-117,52,855,235,0},{-95,57,864,235,0},{-74,54,864,245,0},{-53,52,856,270,0},{-32,57,857,270,0},{-12,60,849,270,0},{13,52,858,180,0},{31,59,865,235,0},{52,23,856,310,0},
{57,41,875,0,0},{43,38,885,180,0},{27,52,875,180,0},{5,52,885,180,0},{-18,2,881,90,0},{-35,50,886,90,0},{-57,56,880,40,0},{-78,47,872,90,0},{-98,44,869,90,0},{-120,53,879,90,0},
{-123,58,890,90,0},{-116,52,893,270,0},{-94,55,907,270,0},{-74,59,890,270,0},{-54,60,906,270,0},{-31,55,903,180,0},{-10,3,893,345,0},{9,48,895,230,0},{31,57,890,330,0},{53,52,896,305,0},
{52,57,912,0,0},{49,20,920,90,0},{28,58,922,180,0},{7,55,925,90,0},{-20,52,914,110,0},{-35,55,910,45,0},{-57,56,912,45,0},{-77,42,924,55,0},{-98,60,915,90,0},{-122,52,926,140,0},
{-137,58,932,0,0},{-115,59,935,0,0},{-96,60,948,270,0},{-74,35,945,270,0},{-53,60,933,315,0},{-32,7,934,270,0},{-12,54,942,295,0},{13,52,937,0,0},{31,41,937,270,0},{51,54,942,270,0},
{53,57,952,0,0},{48,57,969,110,0},{23,52,955,0,0},{7,59,964,90,0},{-15,51,961,90,0},{-35,51,969,90,0},{-57,58,966,180,0},{-78,21,958,90,0},{-98,57,953,90,0},{-119,58,970,90,0},
{-137,55,974,0,0},{-117,59,974,270,0},{-96,59,990,270,0},{-70,49,990,270,0},{-53,59,974,270,0},{-31,52,983,270,0},{-10,52,983,270,0},{8,59,991,270,0},{31,58,982,0,0},{52,58,983,0,0},
{68,52,994,45,0},{49,57,1010,90,0},{28,44,1004,60,0},{1,23,1009,180,0},{-20,20,1008,160,0},{-41,43,997,0,0},{-56,58,1012,120,0},{-78,56,1013,110,0},{-98,54,995,90,0},{-120,59,1013,180,0},
{-136,3,1019,270,0},{-115,48,1019,258,0},{-96,50,1030,240,0},{-75,18,1018,270,0},{-54,57,1016,350,0},{-32,59,1019,300,0},{-12,56,1016,270,0},{9,39,1016,305,0},{30,50,1022,270,0},{51,57,1015,270,0},
{69,58,1036,0,0},{47,26,1041,90,0},{28,56,1036,90,0},{6,38,1046,135,0},{-14,57,1038,90,0},{-35,56,1038,90,0},{-57,54,1037,20,0},{-78,59,1055,90,0},{-100,58,1037,50,0},{-120,52,1045,90,0}};
    // Die Bereiche der Kammern (x y z dx dy dz).
    static int[][] REGIONS = {
{-138,0,847,19,260,19},{-117,0,847,19,260,19},{-96,0,847,19,260,19},{-75,0,847,19,260,19},{-54,40,847,19,260,19},{-33,0,847,19,260,19},{-12,0,847,19,260,19},{9,40,847,19,260,19},{30,0,847,19,260,19},{51,20,847,19,260,19},
{51,0,868,19,260,19},{30,40,868,19,260,19},{9,40,868,19,260,19},{-12,0,868,19,260,19},{-33,0,868,19,260,19},{-53,0,868,19,260,19},{-75,0,868,19,260,19},{-96,0,868,19,260,19},{-117,0,868,19,260,19},{-138,0,868,19,260,19},
{-138,0,889,19,260,19},{-117,0,889,19,260,19},{-96,0,889,19,260,19},{-75,0,889,19,260,19},{-54,0,889,19,260,19},{-33,0,889,19,260,19},{-12,0,889,19,260,19},{9,0,889,19,260,19},{30,0,889,19,260,19},{51,0,889,19,260,19},
{51,0,910,19,260,19},{30,0,910,19,260,19},{9,0,910,19,260,19},{-12,0,910,19,260,19},{-33,0,910,19,260,19},{-54,0,910,19,260,19},{-75,0,910,19,260,19},{-96,0,910,19,260,19},{-117,0,910,19,260,19},{-138,0,910,19,260,19},
{-138,50,931,19,260,19},{-117,0,931,19,260,19},{-96,0,931,19,260,19},{-75,0,931,19,260,19},{-54,0,931,19,260,19},{-33,0,931,19,260,19},{-12,0,931,19,260,19},{9,0,931,19,260,19},{30,35,931,19,260,19},{51,0,931,19,260,19},
{51,0,952,19,260,19},{30,0,952,19,260,19},{9,0,952,19,260,19},{-12,0,952,19,260,19},{-33,0,952,19,260,19},{-54,0,952,19,260,19},{-75,0,952,19,260,19},{-96,0,952,19,260,19},{-117,0,952,19,260,19},{-138,0,952,19,260,19},
{-138,0,973,19,260,19},{-117,20,973,19,260,19},{-96,50,973,19,260,19},{-75,0,973,19,260,19},{-54,0,973,19,260,19},{-33,0,973,19,260,19},{-12,0,973,19,260,19},{9,0,973,19,260,19},{30,0,973,19,260,19},{51,0,973,19,260,19},
{51,0,994,19,260,19},{30,0,994,19,260,19},{9,0,994,19,260,19},{-12,0,994,19,260,19},{-33,0,994,19,260,19},{-54,0,994,19,260,19},{-75,0,994,19,260,19},{-96,0,994,19,260,19},{-117,0,994,19,260,19},{-138,0,994,19,260,19},
{-138,0,1015,19,260,19},{-117,0,1015,19,260,19},{-96,0,1015,19,260,19},{-75,0,1015,19,260,19},{-54,0,1015,19,260,19},{-33,0,1015,19,260,19},{-12,0,1015,19,260,19},{9,0,1015,19,260,19},{30,0,1015,19,260,19},{51,0,1015,19,260,19},
{51,0,1036,19,260,19},{30,0,1036,19,260,19},{9,0,1036,19,260,19},{-12,0,1036,19,260,19},{-33,0,1036,19,260,19},{-54,0,1036,19,260,19},{-75,0,1036,19,260,19},{-96,0,1036,19,260,19},{-117,0,1036,19,260,19},{-138,0,1036,19,260,19}};

    /** Checkpunkte je Kammer und Zielbereich der Mappe, aus kaiser_levels.json
     *  geladen. Null, wenn die Datei sie nicht nennt. */
    static int[][][] CHECKPOINTS = null;
    /**
     * Finish box as x y z dx dy dz, read by inFinish as an inclusive block span; null means the
     * finish box plays no part in completion.
     */
    static int[] FINISH = null;
    /**
     * Function run as the player by teleport at the start of a fresh run; kaiser_levels.json can
     * replace it under native_finale.start_fn.
     */
    String startFn = "time:start";        // native finale: function + tag
    /**
     * When set, a run counts as fresh whenever the player lacks this tag; when null, teleport
     * decides from the "spawn" and "ingame" tags instead.
     */
    String runningTag = null;
    /**
     * Copied into the Victory instance after loadLevels has had a chance to override it.
     */
    int titleDelay = 0;
    /**
     * Main world, set by world() the first time it is called; while it is still null the static
     * helpers skip their world check.
     */
    static World MAIN;
    private NamespacedKey kLevel;
    private NamespacedKey kDone;
    private NamespacedKey kArrow;
    private NamespacedKey kDir;
    /**
     * PUNCH arrows fired by this plugin; onHit ignores any arrow not in this set, and cleanArrows
     * prunes it once a second.
     */
    private final Set<Arrow> arrows = new HashSet<>();
    private World world;

    /**
     * Package-level accessors that expose the keys and the HUD to the other classes of the plugin.
     */
    NamespacedKey kLevel() { return kLevel; }
    NamespacedKey kDone() { return kDone; }
    Hud hud() { return hud; }

    @Override
    public void onEnable() {
        // Keys on the player's persistent data, so klevel and the completed flag survive a logout.
        kLevel = new NamespacedKey(this, "klevel");
        kDone = new NamespacedKey(this, "completed");
        kArrow = new NamespacedKey(this, "punch");
        kDir = new NamespacedKey(this, "punch_dir");
        getServer().getPluginManager().registerEvents(this, this);
        // The command must be declared in plugin.yml, because getCommand returns null for an
        // unknown name.
        getCommand("kpk").setExecutor(this);
        // First run after 5 ticks, then every 2 ticks. Both timers fire only after onEnable has
        // returned, so hud, safety and victory already exist when guard first runs.
        Bukkit.getScheduler().runTaskTimer(this, this::guard, 5L, 2L); // Waechter
        Bukkit.getScheduler().runTaskTimer(this, this::cleanArrows, 20L, 20L);
        hud = new Hud(this);
        hud.enable();
        safety = new Safety(this);
        safety.load();
        victory = new Victory(this);
        getServer().getPluginManager().registerEvents(victory, this);
        // Must run before titleDelay is copied into victory, because the map file may override the
        // delay.
        loadLevels();
        victory.titleDelay = titleDelay;
        victory.load();
        getLogger().info("Kaiser Parkour enabled (" + mapName + " by " + creator + ")");
    }

    @Override
    public void onDisable() {
        // Null checks cover the case where onEnable failed before these objects were created.
        if (victory != null) victory.stopAll();
        if (hud != null) hud.disable();
    }

    /**
     * Values for the built-in map; loadLevels replaces them when the file names its own.
     */
    String mapName = "Parkour Paradise 3";
    String mapId = "pp3";
    String creator = "Hielke Maps";

    /** Die Tabellen der Mappe aus kaiser_levels.json, gesucht vom Weltordner
     *  aufwaerts bis zum Ordner mit level.dat. */
    private void loadLevels() {
        File mappe = null;
        // Walks from the world folder up through its parents until the file is found. The search
        // stops after the first folder that holds level.dat, and that folder is itself searched
        // first, so a normal world folder is the only one checked.
        for (File dir = world().getWorldFolder(); dir != null && mappe == null; dir = dir.getParentFile()) {
            File k = new File(dir, "kaiser_levels.json");
            if (k.isFile()) mappe = k;
            if (new File(dir, "level.dat").isFile()) break;     // Weltordner erreicht
        }
        // With no file, the built-in hundred-chamber tables and names stay in force.
        if (mappe == null) return; // Werksmappe: die eingebauten Tabellen tun es
        try (Reader r = new InputStreamReader(new FileInputStream(mappe), StandardCharsets.UTF_8)) {
            JsonObject m = JsonParser.parseReader(r).getAsJsonObject();
            // Rows shorter than the width are padded with zeros, so a start given as [x,y,z] gets
            // yaw 0 and pitch 0.
            int[][] starts = table(m.getAsJsonArray("starts"), 5);
            int[][] regions = table(m.getAsJsonArray("regions"), 6);
            // Dropper-Mappen haben eigene Zahlen; andere Mappen genau hundert.
            boolean dropperMap = m.has("map") && m.get("map").getAsString().startsWith("dropper");
            // A dropper map needs at least one start and one region per start. Any other map needs
            // exactly 100 of each, so 99 starts raises an exception and the catch below keeps the
            // built-in tables.
            if (dropperMap ? (starts.length < 1 || starts.length != regions.length)
                        : (starts.length != 100 || regions.length != 100))
                throw new IllegalStateException(starts.length + " starts, " + regions.length + " areas");
            // Everything is parsed before any table or name is assigned, so a throw anywhere in
            // the file leaves the built-in tables whole.
            String name = m.has("name") ? m.get("name").getAsString() : mapName;
            String id = m.has("map") ? m.get("map").getAsString() : mapId;
            String by = m.has("creator") ? m.get("creator").getAsString() : creator;
            // The current table is kept unless the file brings its own checkpoints.
            int[][][] cp = CHECKPOINTS;
            if (m.has("checkpoints")) {
                JsonArray cps = m.getAsJsonArray("checkpoints");
                // Always 100 entries, because mapCheckpoint accepts chambers 1 to 100. Chambers
                // past the end of the file's list get an empty array, so with 40 listed, chambers
                // 41 to 100 have no checkpoints and their loops simply find nothing.
                int[][][] t = new int[100][][];
                for (int i = 0; i < 100; i++) t[i] = i < cps.size()
                        ? table(cps.get(i).getAsJsonArray(), 3) : new int[0][];
                cp = t;
            }
            // Only the first row of the finish array is used. An empty array makes [0] throw, and
            // the catch below reports the error.
            int[] fin = m.has("finish") ? table(m.getAsJsonArray("finish"), 6)[0] : FINISH;
            String fn = startFn, tag = runningTag;
            int delay = titleDelay;
            if (m.has("native_finale")) {
                JsonObject f = m.getAsJsonObject("native_finale");
                if (f.has("start_fn")) fn = f.get("start_fn").getAsString();
                if (f.has("running_tag")) tag = f.get("running_tag").getAsString();
                if (f.has("title_delay")) delay = f.get("title_delay").getAsInt();
            }
            // COUNT follows the number of starts, so goto clamps to the chambers this map actually
            // has.
            COUNT = starts.length;
            STARTS = starts;
            REGIONS = regions;
            mapName = name;
            mapId = id;
            creator = by;
            CHECKPOINTS = cp;
            FINISH = fin;
            startFn = fn;
            runningTag = tag;
            titleDelay = delay;
            getLogger().info("Level tables of " + mapName + " loaded from " + mappe.getName());
            // Dropper mode is switched on only when Dropper.load succeeds. Once dropper is set,
            // guard does nothing and teleport hands over to the dropper.
            if (dropperMap) {
                Dropper d = new Dropper(this);
                if (d.load(mappe.getParentFile())) {
                    dropper = d;
                    getServer().getPluginManager().registerEvents(d, this);
                    d.enable();
                }
            }
        } catch (Exception e) {
            // Catches JSON errors, wrong element types and the table-size check above.
            getLogger().severe("kaiser_levels.json could not be read (" + e + "): using Parkour Paradise 3's tables");
        }
    }

    /**
     * Converts a JSON array of arrays into fixed-width int rows. Missing cells become 0 and extra
     * cells are ignored, so [5,60] at width 3 gives {5,60,0}. A row that is not an array throws.
     */
    private static int[][] table(JsonArray a, int width) {
        int[][] rows = new int[a.size()][];
        for (int i = 0; i < a.size(); i++) {
            JsonArray r = a.get(i).getAsJsonArray();
            rows[i] = new int[width];
            for (int j = 0; j < width; j++) rows[i][j] = j < r.size() ? r.get(j).getAsInt() : 0;
        }
        return rows;
    }

    private Hud hud;
    Safety safety;
    Victory victory;
    Dropper dropper;
    /**
     * Number of chambers, used as the upper bound for goto.
     */
    static int COUNT = 100;

    /** Steht der Punkt im Zielquader der Mappe? */
    static boolean inFinish(Location l) {
        // Reads the field once into a local, so a reload cannot swap the box between the null
        // check and the bounds test.
        int[] f = FINISH;
        if (f == null || (MAIN != null && l.getWorld() != MAIN)) return false;
        // Inclusive block span: the lower bound is the corner and the upper bound is corner + d +
        // 1, exclusive. For x=10 and dx=2 this accepts 10.0 up to but not including 13.0, which
        // covers blocks 10, 11 and 12.
        return l.getX() >= f[0] && l.getX() < f[0] + f[3] + 1
                && l.getY() >= f[1] && l.getY() < f[1] + f[4] + 1
                && l.getZ() >= f[2] && l.getZ() < f[2] + f[5] + 1;
    }

    /** Steckt der Spieler in einem festen Block? */
    static boolean inBlock(Player p) {
        // Shrinks the hitbox by 0.02 on each side, so standing flush against a wall or on a floor
        // does not count as being inside the block.
        BoundingBox box = p.getBoundingBox().clone().expand(-0.02);
        // Visits every block cell the shrunken box touches. Each collision shape is in block-local
        // coordinates, so the box is shifted by -x, -y, -z before the overlap test.
        for (int x = (int) Math.floor(box.getMinX()); x <= (int) Math.floor(box.getMaxX()); x++)
        for (int y = (int) Math.floor(box.getMinY()); y <= (int) Math.floor(box.getMaxY()); y++)
        for (int z = (int) Math.floor(box.getMinZ()); z <= (int) Math.floor(box.getMaxZ()); z++)
            if (p.getWorld().getBlockAt(x, y, z).getCollisionShape()
                    .overlaps(box.clone().shift(-x, -y, -z)))
                return true;
        return false;
    }

    // Nahe am Start oder an einem Checkpunkt der eigenen Kammer?
    boolean nearOwn(Location l, int kl) {
        Location s = start(kl);
        // Start locations are already centred by +0.5, so the distance is measured directly.
        // "Near" means within 8 blocks horizontally and 6 vertically.
        if (l.getWorld() == s.getWorld() && Math.hypot(l.getX() - s.getX(), l.getZ() - s.getZ()) <= 8
                && Math.abs(l.getY() - s.getY()) <= 6) return true;
        if (CHECKPOINTS == null) return false;
        // kl must be between 1 and the length of CHECKPOINTS; checkpoint x and z are block
        // corners, so they are centred with +0.5 before measuring.
        for (int[] c : CHECKPOINTS[kl - 1])
            if (Math.hypot(l.getX() - c[0] - 0.5, l.getZ() - c[2] - 0.5) <= 8
                    && Math.abs(l.getY() - c[1]) <= 6) return true;
        return false;
    }

    /** Der Respawn-Punkt, wenn er ein Checkpunkt der Kammer ist, sonst der
     *  Start der Kammer. */
    Location resume(Player player, int kl) {
        // The respawn location may be null, and mapCheckpoint returns false for null, which falls
        // through to the chamber start.
        Location r = player.getRespawnLocation();
        if (mapCheckpoint(r, kl)) {
            // Cloned before yaw and pitch are set. The spot stays the checkpoint, the player faces
            // the chamber's start direction, and the view is level.
            r = r.clone();
            r.setYaw(start(kl).getYaw());
            r.setPitch(0);
            return r;
        }
        return start(kl);
    }

    /** Liegt der Ort an einem Checkpunkt der Kammer? */
    static boolean mapCheckpoint(Location l, int kl) {
        // Accepts only chambers 1 to 100, matching the 100 entries built by loadLevels.
        if (CHECKPOINTS == null || l == null || kl < 1 || kl > 100) return false;
        if (MAIN != null && l.getWorld() != MAIN) return false;
        // Tolerance is 1.6 blocks on x and z from the block centre and 3 vertically. For a
        // checkpoint at x=10, any x from 8.9 to 12.1 matches.
        for (int[] c : CHECKPOINTS[kl - 1])
            if (Math.abs(l.getX() - (c[0] + 0.5)) <= 1.6 && Math.abs(l.getZ() - (c[2] + 0.5)) <= 1.6
                    && Math.abs(l.getY() - c[1]) <= 3) return true;
        return false;
    }

    World world() {
        // Takes the first loaded world and sets MAIN at the same moment, so the static world
        // checks become active from then on.
        if (world == null) { world = Bukkit.getWorlds().get(0); MAIN = world; }
        return world;
    }

    Location start(int kl) {
        // kl is 1-based; 0 or a value above the number of starts throws
        // ArrayIndexOutOfBoundsException.
        int[] s = STARTS[kl - 1];
        return new Location(world(), s[0] + 0.5, s[1], s[2] + 0.5, s[3], s[4]);
    }

    /** Zu welcher Kammer gehoert der Fuss? 0 = zwischen den Kammern. */
    static int regionOf(Location l) {
        if (MAIN != null && l.getWorld() != MAIN) return 0;
        // Regions are tested in table order and the first match wins; the result is the 1-based
        // chamber number.
        for (int k = 0; k < REGIONS.length; k++) {
            int[] r = REGIONS[k];
            // Same inclusive span as inFinish: a region at x=-138 with dx=19 covers x from -138 up
            // to but not including -118.
            if (l.getX() >= r[0] && l.getX() < r[0] + r[3] + 1
                    && l.getY() >= r[1] && l.getY() < r[1] + r[4] + 1
                    && l.getZ() >= r[2] && l.getZ() < r[2] + r[5] + 1) return k + 1;
        }
        return 0;
    }

    private Score levelScore(Player p) {
        // Reads the objective "level" from the main scoreboard, keyed by player name; returns null
        // when the objective does not exist.
        Objective o = Bukkit.getScoreboardManager().getMainScoreboard().getObjective("level");
        return o == null ? null : o.getScore(p.getName());
    }

    int mapLevel(Player p) {
        Score s = levelScore(p);
        // Reports 0 both when the objective is missing and when the player has no score yet.
        return s == null || !s.isScoreSet() ? 0 : s.getScore();
    }

    int klevel(Player p) {
        // 0 means the player has not yet entered any chamber.
        return p.getPersistentDataContainer().getOrDefault(kLevel, PersistentDataType.INTEGER, 0);
    }

    boolean completed(Player p) {
        // Stored as a byte, where 1 means the map is finished; a missing value counts as not
        // finished.
        return p.getPersistentDataContainer().getOrDefault(kDone, PersistentDataType.BYTE, (byte) 0) == 1;
    }

    /** Der Waechter ueber der Mappe: erkennt den Einstieg in eine Kammer, den
     *  Einzug ins Ziel, das Fortschreiten und das Zurueckfallen in fruehere
     *  Kammern. */
    private void guard() {
        // In dropper mode the dropper handles progress on its own.
        if (dropper != null) return; // die Tropfenbahn regiert allein
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.isDead() || p.getGameMode() == GameMode.SPECTATOR) continue;
            int kl = klevel(p);
            PersistentDataContainer pdc = p.getPersistentDataContainer();
            // Ziel erreicht: ab Kammer 99 zaehlt das Mal der Mappe oder der Zielbereich.
            if (kl >= 99 && !completed(p)
                    && (p.getScoreboardTags().contains("end")
                        || p.getScoreboardTags().contains("finished") || inFinish(p.getLocation()))) {
                pdc.set(kDone, PersistentDataType.BYTE, (byte) 1);
                pdc.set(kLevel, PersistentDataType.INTEGER, 100);
                getLogger().info("KPK " + p.getName() + " completed all 100 levels");
                victory.victory(p);
                continue;
            }
            // Sicherheit (Lava, Leere) nur waehrend eines laufenden Durchgangs.
            int sl = (kl > 0 && !completed(p)
                    && !p.getScoreboardTags().contains("spawn")) ? kl : 0;
            if (safety.check(p, sl, regionOf(p.getLocation()))) continue;
            if (kl <= 0) {
                // Erster Einzug: der Scoreboard-Wert passt zur Kammer, in der er steht.
                int ml = mapLevel(p);
                // Adopts the scoreboard level only when the player is tagged "ingame" and stands
                // inside that chamber's region. For example, a score of 5 while standing in region
                // 5 sets klevel to 5.
                if (ml > 0 && p.getScoreboardTags().contains("ingame")
                        && regionOf(p.getLocation()) == ml) {
                    pdc.set(kLevel, PersistentDataType.INTEGER, ml);
                    getLogger().info("KPK " + p.getName() + " started in the map: level " + ml);
                }
                continue;
            }
            if (completed(p)) continue;
            int region = regionOf(p.getLocation());
            if (region == 0) continue;
            // Progress moves exactly one chamber at a time, and only when the scoreboard agrees.
            // With klevel 7, standing in region 8 with a score of 8 advances to 8; region 9 is
            // ignored.
            if (region == kl + 1 && region == mapLevel(p)) {
                pdc.set(kLevel, PersistentDataType.INTEGER, region);
                getLogger().info("KPK " + p.getName() + " reached level " + region);
            } else if (region < kl && p.isOnGround()
                    && !(region == kl - 1 && nearOwn(p.getLocation(), kl))) {
                // In einer frueheren Kammer gelandet: zurueck in die eigene.
                teleport(p, kl);
                getLogger().info("KPK " + p.getName() + " was in level " + region
                        + "'s area; back to level " + kl);
            }
        }
    }

    /** Toedlicher Schaden waehrend eines Durchgangs wird abgefangen; der
     *  Spieler wird stattdessen zurueckgeholt. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFatalDamage(EntityDamageEvent e) {
        // Pattern match on Player; every other entity is ignored.
        if (!(e.getEntity() instanceof Player p)) return;
        int kl = klevel(p);
        // Only players in a running, unfinished run are protected; creative and spectator players
        // are left to normal damage.
        if (kl <= 0 || completed(p) || p.isDead()) return;
        GameMode gm = p.getGameMode();
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) return;
        // Counts as lethal when final damage reaches health plus absorption: 4 damage against 4
        // health and 0 absorption is lethal.
        if (e.getFinalDamage() < p.getHealth() + p.getAbsorptionAmount()) return; // nicht toedlich
        e.setCancelled(true);
        // The damage cause name in lower case, for example "lava", is passed to Safety as the
        // reason.
        safety.recover(p, kl, e.getCause().name().toLowerCase(Locale.ROOT));
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onRespawn(PlayerRespawnEvent e) {
        Player p = e.getPlayer();
        int kl = klevel(p);
        // During a run, the respawn goes to the chamber start unless the bed or respawn point is a
        // checkpoint of the player's current chamber.
        if (kl > 0 && !completed(p) && !mapCheckpoint(e.getRespawnLocation(), kl))
            e.setRespawnLocation(start(kl));
        // Bewegung erst einen Tick nach dem Respawn zuruecksetzen.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // The player may have left during that tick, hence the online check.
            if (p.isOnline()) safety.clearMovement(p);
        }, 1L);
    }

    String teleport(Player p, int kl) {
        return teleport(p, kl, null);
    }

    /** Bringt den Spieler auf Kammer {@code kl} (oder an {@code at}) und
     *  startet bei einem neuen Lauf die Startfunktion der Mappe. */
    String teleport(Player p, int kl, Location at) {
        // In dropper mode the dropper's own teleport and its reply take over entirely.
        if (dropper != null) return dropper.teleport(p, kl);
        // The "dead" reply is reported by the command as "GOTO wait dead".
        if (p.isDead()) return "dead";
        if (p.isInsideVehicle()) p.leaveVehicle();
        // Evaluated before the tags change, because the "ingame" tag is added below and would
        // otherwise hide a fresh start.
        boolean freshRun = runningTag != null ? !p.getScoreboardTags().contains(runningTag)
                : p.getScoreboardTags().contains("spawn") || !p.getScoreboardTags().contains("ingame");
        p.removeScoreboardTag("spawn");
        p.removeScoreboardTag("end");
        p.removeScoreboardTag("finished");
        for (String t : new String[]{"inspace", "ontower", "netherin", "tped"}) p.removeScoreboardTag(t);
        p.addScoreboardTag("ingame");
        safety.clearMovement(p);
        Location target = at != null ? at : start(kl);
        // The target chunk is loaded before the teleport.
        target.getChunk().load();
        p.teleport(target);
        // Only chamber-start teleports move the respawn point; the true argument forces it even
        // without a bed.
        if (at == null) p.setRespawnLocation(target, true);
        Score s = levelScore(p);
        // Scoreboard and klevel are set together, so guard's check of region against score stays
        // consistent after a jump.
        if (s != null) s.setScore(kl);
        p.getPersistentDataContainer().set(kLevel, PersistentDataType.INTEGER, kl);
        String name = p.getName();
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                "attribute " + name + " minecraft:safe_fall_distance modifier remove spawn");
        // The start function runs only for a fresh run, as the player and at the player's new
        // position.
        if (freshRun)
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "execute as " + name + " at @s run function " + startFn);
        return "ok";
    }

    void punch(Player p, int count, int power, int spacing) {
        // Arrow k is scheduled k*spacing ticks later: 3 arrows with spacing 12 go out at ticks 0,
        // 12 and 24.
        for (int k = 0; k < count; k++)
            Bukkit.getScheduler().runTaskLater(this, () -> fire(p, power), (long) k * spacing);
    }

    /** Ein PUNCH-Pfeil von vorn auf den Spieler, mit Rueckstoss der Staerke {@code power}. */
    private void fire(Player p, int power) {
        if (!p.isOnline() || p.isDead()) return;
        Location eye = p.getEyeLocation();
        // Uses the horizontal look direction. Looking straight up or down leaves a near-zero
        // vector, so +Z is used instead.
        Vector dir = eye.getDirection().setY(0);
        if (dir.lengthSquared() < 0.0001) dir = new Vector(0, 0, 1);
        dir.normalize();
        Vector vel = dropper != null ? dropper.velocity(p) : p.getVelocity();
        // The arrow appears this many blocks in front of the player: 7 normally, 3.5 in dropper
        // mode.
        double dist = dropper != null ? 3.5 : 7.0;
        RayTraceResult hit = p.getWorld().rayTraceBlocks(eye, dir, dist, FluidCollisionMode.NEVER, true);
        // Pulls the spawn point in front of any block in the way, keeping 0.6 clearance and at
        // least 1.6 blocks: a wall 4 blocks away gives 3.4.
        if (hit != null) dist = Math.max(1.6, hit.getHitPosition().distance(eye.toVector()) - 0.6);
        // Aims at the player's chest plus their velocity times dist/3. With the arrow launched at
        // speed 3, that is roughly the number of ticks the arrow needs to arrive.
        Vector aim = p.getLocation().toVector().add(new Vector(0.0, 1.0, 0.0))
                .add(vel.clone().multiply(dist / 3.0));
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        // Random offset on the spawn point, so volleys do not all fly along the same line.
        Vector from = eye.toVector().add(dir.clone().multiply(dist))
                .add(new Vector(rnd.nextDouble(-0.35, 0.35), rnd.nextDouble(-0.15, 0.25),
                        rnd.nextDouble(-0.35, 0.35)));
        Vector shot = aim.clone().subtract(from);
        Location at = from.toLocation(p.getWorld());
        // Speed 3.0 and spread 0, so the jitter above is the only deviation.
        Arrow arrow = p.getWorld().spawnArrow(at, shot, 3.0F, 0.0F);
        arrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
        arrow.setDamage(0.5);
        arrow.setCritical(false);
        arrow.setPersistent(false);
        ItemStack bow = new ItemStack(Material.BOW);
        // The PUNCH level on the bow comes from power, clamped to 1..10.
        bow.addUnsafeEnchantment(Enchantment.PUNCH, Math.max(1, Math.min(10, power)));
        arrow.setWeapon(bow);
        // The timestamp is what cleanArrows checks for the five-second limit.
        arrow.getPersistentDataContainer().set(kArrow, PersistentDataType.LONG, System.currentTimeMillis());
        Vector flat = shot.clone().setY(0);
        if (flat.lengthSquared() > 1e-06) flat.normalize();
        // Stores the flat direction and the power as "dx,dz,power", read back by ensurePush and
        // missed.
        arrow.getPersistentDataContainer()
                .set(kDir, PersistentDataType.STRING, flat.getX() + "," + flat.getZ() + "," + power);
        arrow.addScoreboardTag("kaiser_punch");
        arrows.add(arrow);
        // In dropper mode, missed runs 6 ticks later and gives the knockback if the arrow has not
        // hit.
        if (dropper != null) Bukkit.getScheduler().runTaskLater(this, () -> missed(p, arrow), 6L);
        p.getWorld().playSound(at, Sound.ENTITY_ARROW_SHOOT, 1.0F, 1.2F);
    }

    @EventHandler
    public void onHit(ProjectileHitEvent e) {
        // Only arrows tracked in the set are handled; other projectiles pass through untouched.
        if (!(e.getEntity() instanceof Arrow arrow) || !arrows.contains(arrow)) return;
        if (e.getHitEntity() instanceof Player p) {
            // The tag tells missed that this arrow has already hit.
            arrow.addScoreboardTag("kaiser_punch_hit");
            // Resets invulnerability ticks, so an earlier hit does not swallow this one.
            p.setNoDamageTicks(0);
            String dir = arrow.getPersistentDataContainer().get(kDir, PersistentDataType.STRING);
            if (dir != null) Bukkit.getScheduler().runTaskLater(this, () -> ensurePush(p, dir), 1L);
        }
        // The arrow is removed two ticks after any impact, whether it hit a player or a block.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            arrow.remove();
            arrows.remove(arrow);
        }, 2L);
    }

    /** Pfeil hat im Dropper nicht getroffen: den Rueckstoss trotzdem geben. */
    private void missed(Player p, Arrow arrow) {
        // Arrow already hit: onHit has handled it.
        if (arrow.getScoreboardTags().contains("kaiser_punch_hit")) return;
        String dir = arrow.getPersistentDataContainer().get(kDir, PersistentDataType.STRING);
        arrow.remove();
        arrows.remove(arrow);
        if (dir == null || !p.isOnline() || p.isDead() || dropper == null) return;
        String[] parts = dir.split(",");
        double dx = Double.parseDouble(parts[0]);
        double dz = Double.parseDouble(parts[1]);
        // Strength grows with power: power 3 gives 0.25 + 0.93 = 1.18 blocks per tick
        // horizontally.
        double strength = 0.25 + 0.31 * Integer.parseInt(parts[2]);
        Vector vel = dropper.velocity(p);
        // Keeps the dropper's vertical speed, or uses an upward 0.37 when the dropper reports a
        // zero vector.
        p.setVelocity(new Vector(dx * strength, vel.lengthSquared() > 0.0 ? vel.getY() : 0.37, dz * strength));
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_ARROW_HIT_PLAYER, 1.0F, 1.0F);
        p.playHurtAnimation(0.0F);
        // The running total of misses is reported in the punch command's reply.
        missedPunches++;
        getLogger().info("KPK " + p.getName() + " PUNCH arrow missed: knockback given anyway");
    }

    int missedPunches = 0;

    /** Nach einem Treffer: sicherstellen, dass der Rueckstoss auch ankam. */
    private void ensurePush(Player p, String dir) {
        if (!p.isOnline() || p.isDead()) return;
        String[] parts = dir.split(",");
        double dx = Double.parseDouble(parts[0]);
        double dz = Double.parseDouble(parts[1]);
        double strength = 0.25 + 0.31 * Integer.parseInt(parts[2]);
        // In dropper mode the push always replaces the velocity.
        if (dropper != null) {
            Vector vel = dropper.velocity(p);
            p.setVelocity(new Vector(dx * strength, vel.lengthSquared() > 0.0 ? vel.getY() : 0.37, dz * strength));
            return;
        }
        Vector vel = p.getVelocity();
        // Otherwise the push is applied only when the hit left too little horizontal speed. At
        // power 2 the strength is 0.87, so any horizontal speed of 0.435 or more is left alone.
        if (Math.hypot(vel.getX(), vel.getZ()) >= strength * 0.5) return;
        // Vertical speed is at least 0.37, so the push also lifts the player.
        p.setVelocity(new Vector(dx * strength, Math.max(vel.getY(), 0.37), dz * strength));
    }

    /** Entfernt ungueltige und mehr als fuenf Sekunden alte PUNCH-Pfeile. */
    private void cleanArrows() {
        long now = System.currentTimeMillis();
        arrows.removeIf(a -> {
            // Dead or removed arrows, and arrows without a timestamp, fall through to removal.
            Long shot = a.isValid() ? a.getPersistentDataContainer().get(kArrow, PersistentDataType.LONG) : null;
            // Arrows younger than 5000 ms stay in the set.
            if (shot != null && now - shot <= 5000L) return false;
            a.remove();
            return true;
        });
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Players are refused; only the console or RCON may use the command.
        if (sender instanceof Player) {
            sender.sendMessage("Console / RCON only.");
            return true;
        }
        String reply;
        // Missing arguments, unparsable numbers and offline players all throw RuntimeExceptions,
        // which become an "ERR ..." reply instead of a stack trace.
        try { reply = run(args); } catch (RuntimeException e) { reply = "ERR " + e; }
        sender.sendMessage(reply);
        return true;
    }

    private Player player(String name) {
        // Exact name match only; an offline player throws, which onCommand turns into an ERR
        // reply.
        Player p = Bukkit.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("player " + name + " is not online");
        return p;
    }

    private String run(String[] args) {
        // An empty command maps to "" and lands on the usage reply.
        String sub = args.length > 0 ? args[0] : "";
        switch (sub) {
            case "state" -> {
                Player p = player(args[1]);
                Location l = p.getLocation();
                Set<String> tags = p.getScoreboardTags();
                AttributeInstance gravity = p.getAttribute(Attribute.GRAVITY);
                // One line of key=value fields for scripts to parse; Locale.ROOT fixes the decimal
                // point.
                return String.format(Locale.ROOT,
                        "STATE klevel=%d level=%d region=%d completed=%d dead=%d ingame=%d hub=%d mode=%s world=%s pos=%.1f,%.1f,%.1f gravity=%.3f resets=%s celebrating=%d finish=%d checkpoint=%d inblock=%d",
                        klevel(p), mapLevel(p), regionOf(l), completed(p) ? 1 : 0, p.isDead() ? 1 : 0,
                        tags.contains("ingame") ? 1 : 0, tags.contains("spawn") ? 1 : 0,
                        p.getGameMode().name().toLowerCase(Locale.ROOT), l.getWorld().getName(),
                        l.getX(), l.getY(), l.getZ(),
                        gravity == null ? 0.08 : gravity.getValue(),
                        dropper != null ? dropper.lastReset(p) : safety.lastReset(p),
                        victory.celebrating(p) ? 1 : 0, inFinish(l) ? 1 : 0,
                        mapCheckpoint(p.getRespawnLocation(), klevel(p)) ? 1 : 0,
                        inBlock(p) ? 1 : 0) + " levels=" + COUNT + " map=" + mapId
                        + (dropper != null ? dropper.stateExtra(p) : "");
            }
            case "goto", "newrun" -> {
                Player p = player(args[1]);
                // newrun always goes to chamber 1; goto clamps to 1..COUNT, so "goto name 150" on
                // a map of 100 chambers goes to 100.
                int k = sub.equals("newrun") ? 1 : Math.max(1, Math.min(COUNT, Integer.parseInt(args[2])));
                String result = teleport(p, k);
                hud.focus(p);
                // The completed flag is cleared only when the teleport succeeded.
                if (result.equals("ok") && sub.equals("newrun")) p.getPersistentDataContainer().remove(kDone);
                if (result.equals("ok") && sub.equals("goto")) p.getPersistentDataContainer().remove(kDone);
                return result.equals("ok") ? "GOTO ok level=" + k : "GOTO wait " + result;
            }
            case "punch" -> {
                Player p = player(args[1]);
                if (p.isDead()) return "PUNCH wait dead";
                // Arrow count and power are clamped to 1..10; spacing to 2..40 ticks, defaulting
                // to 12.
                int n = Math.max(1, Math.min(10, Integer.parseInt(args[2])));
                int power = Math.max(1, Math.min(10, Integer.parseInt(args[3])));
                int spacing = args.length > 4 ? Math.max(2, Math.min(40, Integer.parseInt(args[4]))) : 12;
                punch(p, n, power, spacing);
                hud.focus(p);
                return "PUNCH ok arrows=" + n + " power=" + power + " missed_total=" + missedPunches;
            }
            case "note" -> {
                Player p = player(args[1]);
                // The third argument goes to the HUD unchanged, and everything after it is joined
                // with spaces into the text.
                String text = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
                hud.note(p, args[2], text);
                return "NOTE ok";
            }
            // With no argument, "hide" is passed.
            case "punchbar" -> { return hud.punchBar(args.length > 1 ? args[1] : "hide"); }
            case "hud" -> {
                Player p = player(args[1]);
                // Spaces become underscores, so the reply stays a space-separated list of
                // key=value pairs.
                return "HUD sidebar=" + hud.sidebarTitle().replace(' ', '_')
                        + " pack=" + hud.packState(p) + " font=" + hud.packSource()
                        + " width_test=" + hud.width("+1 LEVEL");
            }
            case "unstuck" -> {
                return dropper != null ? dropper.unstuck(player(args[1]))
                                       : safety.unstuck(player(args[1]));
            }
            case "safety" -> {
                // With fewer than three arguments this only reports. Any word other than "on", in
                // any case, switches the setting off.
                if (args.length >= 3) {
                    boolean on = args[2].equalsIgnoreCase("on");
                    if (args[1].equals("lava")) safety.lava = on;
                    else if (args[1].equals("void")) safety.voidReset = on;
                    else return "ERR usage: kpk safety lava|void on|off";
                    safety.save();
                }
                return "SAFETY lava=" + (safety.lava ? "on" : "off")
                        + " void=" + (safety.voidReset ? "on" : "off");
            }
            case "derive" -> {
                // Starts aller Kammern aus der Welt ableiten und als JSON ablegen.
                Derive d = new Derive(world());
                // The four override numbers apply only to chamber 1, and only when all four are
                // given.
                int[] overrides = args.length >= 5 ? new int[]{
                        Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                        Integer.parseInt(args[3]), Integer.parseInt(args[4])} : null;
                List<Derive.Start> all = new ArrayList<>();
                // Each chamber is derived from the previous region and its own. Chamber 1 has no
                // previous one, so Math.max gives it its own region twice.
                for (int k = 1; k <= 100; k++) all.add(d.start(
                        REGIONS[Math.max(0, k - 2)], REGIONS[k - 1], k == 1 ? overrides : null));
                File out = new File(getDataFolder(), "derived_" + mapId + ".json");
                getDataFolder().mkdirs();
                try { Files.writeString(out.toPath(), d.json(all)); }
                catch (IOException e) { return "ERR " + e; }
                // Counts chambers derived via a "door" and chambers with no result (null).
                long doors = all.stream().filter(s -> s != null && s.how().equals("door")).count();
                long missing = all.stream().filter(s -> s == null).count();
                return "DERIVE map=" + mapId + " doors=" + doors + " missing=" + missing
                        + " file=" + out.getName();
            }
            case "cells" -> {
                // Schichtbild des Quaders: '_' begehbar, '.' frei, '#' fest.
                Derive d = new Derive(world());
                int x0 = Integer.parseInt(args[1]), y0 = Integer.parseInt(args[2]), z0 = Integer.parseInt(args[3]);
                int x1 = Integer.parseInt(args[4]), y1 = Integer.parseInt(args[5]), z1 = Integer.parseInt(args[6]);
                StringBuilder sb = new StringBuilder("CELLS\n");
                // Layers are printed from y1 down to y0; within a row, x is the outer loop and z
                // the inner one, and both bounds are inclusive.
                for (int y = y1; y >= y0; y--) {
                    sb.append(String.format("%4d ", y));
                    for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++)
                        sb.append(d.standable(x, y, z) ? '_' : (d.free(x, y, z) ? '.' : '#'));
                    sb.append('\n');
                }
                return sb.toString();
            }
            case "derive1" -> {
                Derive d = new Derive(world());
                // k must be at least 2 because the previous region is read at k-2; k = 1 throws
                // and comes back as ERR.
                int k = Integer.parseInt(args[1]);
                return "DERIVE1 " + d.start(REGIONS[k - 2], REGIONS[k - 1], null) + " " + d.last;
            }
            case "map" -> {
                // Spaces become underscores to keep the reply parseable; checkpoints is the total
                // over all chambers.
                return "MAP id=" + mapId + " name=" + mapName.replace(' ', '_')
                        + " creator=" + creator.replace(' ', '_')
                        + " checkpoints=" + (CHECKPOINTS == null ? 0
                            : Arrays.stream(CHECKPOINTS).mapToInt(c -> c.length).sum())
                        + " finish=" + (FINISH != null ? 1 : 0);
            }
            case "celebrate" -> {
                Player p = player(args[1]);
                boolean test = args.length > 2 && args[2].equals("test");
                // With celebrations switched off, a non-test call grants only the plain victory.
                if (!test && !victory.enabled) { victory.victory(p); return "CELEBRATE plain"; }
                return victory.start(p, test);
            }
            case "victory" -> {
                if (args.length >= 2) {
                    // Any word other than "on" disables it; the volume is clamped to 0..100 and
                    // saved together with the switch.
                    victory.enabled = args[1].equalsIgnoreCase("on");
                    if (args.length >= 3) victory.volume = Math.max(0, Math.min(100, Integer.parseInt(args[2])));
                    victory.save();
                }
                return "VICTORY enabled=" + (victory.enabled ? 1 : 0) + " volume=" + victory.volume
                        + " played=" + victory.played + " rockets=" + victory.rocketsLaunched
                        + " sounds=" + victory.soundsPlayed + " leftovers=" + victory.leftovers();
            }
            case "spawnpoint" -> {
                Player p = player(args[1]);
                // Sets the respawn point to the given coordinates, forced, and reports whether it
                // counts as a checkpoint of the current chamber.
                p.setRespawnLocation(new Location(world(), Double.parseDouble(args[2]),
                        Double.parseDouble(args[3]), Double.parseDouble(args[4])), true);
                return "SPAWNPOINT ok checkpoint=" + (mapCheckpoint(p.getRespawnLocation(), klevel(p)) ? 1 : 0);
            }
            case "lowest" -> {
                return "LOWEST " + safety.lowestBlock(Integer.parseInt(args[1]));
            }
            case "start" -> {
                int k = Integer.parseInt(args[1]);
                // Replaces one start in the in-memory table, with pitch 0.
                STARTS[k - 1] = new int[]{Integer.parseInt(args[2]), Integer.parseInt(args[3]),
                        Integer.parseInt(args[4]), Integer.parseInt(args[5]), 0};
                return "START set " + k;
            }
            case "block" -> {
                return "BLOCK " + world().getBlockAt(Integer.parseInt(args[1]),
                        Integer.parseInt(args[2]), Integer.parseInt(args[3])).getType()
                        .name().toLowerCase(Locale.ROOT);
            }
            case "dropper" -> {
                // Without dropper mode none of the subcommands apply.
                if (dropper == null) return "DROPPER off";
                if (args.length >= 3 && args[1].equals("rebuild"))
                    dropper.rebuild(Integer.parseInt(args[2]));
                if (args.length >= 3 && args[1].equals("budget"))
                    dropper.budgetMs = Math.max(1, Math.min(45, Integer.parseInt(args[2])));
                if (args.length >= 3 && args[1].equals("spintest")) {  // Kammer an- oder abwaehlen
                    int lv = Integer.parseInt(args[2]);
                    // Toggles a chamber: remove returns false when the chamber was absent, in
                    // which case it is added.
                    if (!dropper.spinTest.remove(lv)) dropper.spinTest.add(lv);
                    return "SPINTEST levels=" + dropper.spinTest + " cells=" + dropper.spinCells;
                }
                if (args.length >= 3 && args[1].equals("touch"))    // 1 = gilt als beruehrt
                    return "TOUCH " + (Dropper.touching(world(), Double.parseDouble(args[2]),
                            Double.parseDouble(args[3]), Double.parseDouble(args[4])) ? 1 : 0);
                return dropper.status();
            }
            case "arrows" -> {
                // Wie viele PUNCH-Pfeile gibt es noch in der Welt?
                int n = 0;
                // Counts every entity in the main world with the tag, including arrows no longer
                // in the tracked set.
                for (Entity e : world().getEntities())
                    if (e.getScoreboardTags().contains("kaiser_punch")) n++;
                return "ARROWS " + n;
            }
            // Any unknown subcommand gets the usage line.
            default -> { return "ERR usage: kpk state|goto|newrun|unstuck|safety|punch|note|hud|start|block|arrows|celebrate|victory"; }
        }
    }
}
