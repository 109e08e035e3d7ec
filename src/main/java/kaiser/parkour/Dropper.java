/*
 * Builds and runs a dropper minigame in the plugin's world. Level layouts are read from JSON,
 * written into the world a time-budgeted slice per tick, and then used to judge each player's
 * fall. load must run before enable. enable starts four main-thread timers that share the tick
 * counter, the build cursor and the per-player Run records. Finished levels are recorded by hash
 * in a ledger file, so unchanged levels survive a restart without a rebuild. During play, move
 * events and a per-tick poll test each player against the active Spec's portal box, kill height
 * and nearby blocks, then send them onward, to the level's second part, or back to its start.
 */
package kaiser.parkour;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPortalEnterEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * The dropper. Levels and the victory stage are loaded from dropper_levels.json,
 * each built from a list of fill/portal/wall operations, and built in the
 * background while the server runs; dropper_built.json records what is built.
 */
final class Dropper implements Listener {

    // === the loaded book =====================================================

    static final class Spec {
        int n;                              // level number
        String name;
        String palette, hash;
        /**
         * onMove and tickAll arm a run only once the player's feet are more than 0.6 below
         * start[1], so standing on the start platform never counts as a touch.
         */
        int[] start;                        // x y z yaw pitch
        int[] startBox;
        /**
         * Corners are whole block coordinates. inPortal treats the far corner as inclusive by
         * adding 1, so x1 = 10 and x2 = 12 accept x from 10.0 to 13.0.
         */
        int[] portal;                       // x1 y1 z1 x2 y2 z2
        /**
         * Read as an origin plus extents (x y z dx dy dz): the reset pass in buildTick clears from
         * reg[0] to reg[0] + reg[3] on each axis, inclusive.
         */
        int[] region;                       // level-owned blocks (the arena)
        /**
         * A sample below killY fails the run with reason "void", even without a block contact.
         */
        int killY, half;
        Color portalColor;
        /**
         * Only the top-level Spec gets ops; a part-2 Spec keeps this empty list, so its blocks
         * must come from the parent's op list.
         */
        List<Op> ops = new ArrayList<>();
        List<Spin> spinners = new ArrayList<>();
        Spec part2;                         // second part of a two-part level,
                                            // null otherwise: own start, portal,
                                            // region and spinners
    }

    /**
     * One rotating spinner, centred on its hub block (x, y, z). Its arms are redrawn every tick
     * inside a square field of radius r at height y.
     */
    static final class Spin {
        /**
         * len is the arm length in blocks, width the arm thickness, and dir multiplies speed to
         * set the turning sense.
         */
        int x, y, z, r, len, arms, width, dir;
        /**
         * Both are in degrees: the angle is phase + dir * speed * tick.
         */
        double speed, phase;
        BlockData block, hub;
        /**
         * Set once turn has emptied the field; the build reset pass sets it back to false so a
         * rebuilt level gets cleared again.
         */
        boolean cleared;
        /**
         * Offsets from the hub packed as dx in the high 32 bits and dz in the low 32 bits. These
         * are the cells turn filled on its last call.
         */
        Set<Long> cells = new HashSet<>();
    }

    /**
     * One build step over an inclusive box. a is the block id for "fill" and "portal"; for "wall"
     * a, b and c are the three pattern blocks, pattern names the layout, and cell is its scale.
     */
    record Op(String kind, int x1, int y1, int z1, int x2, int y2, int z2,
              String a, String b, String c, String pattern, int cell) {}

    /**
     * Per-player, in-memory run state, created on first use by run and dropped on quit.
     */
    static final class Run {
        /**
         * Only an armed run can succeed or fail. Success, failure and every teleport disarm it.
         */
        boolean armed;
        boolean part2;                      // in this level's part-2 chamber
        /**
         * Compared against tick: until then both onMove and tickAll ignore the player.
         */
        long graceUntil;
        int fails;
        /**
         * One of "none", "touch", "void", "landed" or "portal", shown by stateExtra.
         */
        String last = "none";
        double dx, dy, dz;                  // last move step
        long lastFail;
    }

    // === state ===============================================================

    final KaiserParkour pl;
    /**
     * Indexed by position, so level n must sit at index n - 1; load keeps file order, so the JSON
     * must list levels as 1, 2, 3 and so on.
     */
    final List<Spec> levels = new ArrayList<>();
    List<Op> victoryOps = new ArrayList<>();
    /**
     * Where completed or waiting players are sent; load replaces it from victory.at when present.
     */
    double[] victory = {-96.5, 401, 0.5};

    private final Map<UUID, Run> runs = new HashMap<>();
    /**
     * Key 0 marks the victory stage with the string "victory"; key n holds the hash level n was
     * last built with.
     */
    private final Map<Integer, String> built = new HashMap<>();
    private File builtFile;
    /**
     * Memoises parsed block states by their id string, so repeated ops and spinner writes reuse
     * one BlockData.
     */
    private final Map<String, BlockData> dataCache = new HashMap<>();

    /**
     * Advanced only by tickAll, once per server tick. Grace windows and spinner angles both count
     * in it.
     */
    long tick;

    Dropper(KaiserParkour pl) {
        this.pl = pl;
    }

    /**
     * Returns false, and reads nothing more, if the level book is missing or any level is
     * malformed. A bad ledger only logs a warning, and any levels not marked with their current
     * hash get built again.
     */
    boolean load(File pluginFolder) {
        File file = new File(pluginFolder, "dropper_levels.json");
        if (!file.isFile()) {
            pl.getLogger().severe("Dropper: dropper_levels.json is missing in " + pluginFolder);
            return false;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement element : root.getAsJsonArray("levels")) {
                JsonObject obj = element.getAsJsonObject();
                Spec spec = new Spec();
                spec.n = obj.get("n").getAsInt();
                spec.name = obj.get("name").getAsString();
                spec.palette = obj.get("palette").getAsString();
                spec.hash = obj.get("hash").getAsString();
                place(spec, obj);
                spec.ops = ops(obj.getAsJsonArray("ops"));
                // Part 2 shares the number, palette and hash of its level, so one ledger entry
                // covers both chambers.
                if (obj.has("part2")) {
                    Spec p2 = new Spec();
                    p2.n = spec.n;
                    p2.name = spec.name + " (part 2)";
                    p2.palette = spec.palette;
                    p2.hash = spec.hash;
                    place(p2, obj.getAsJsonObject("part2"));
                    spec.part2 = p2;
                }
                levels.add(spec);
            }
            if (root.has("victory")) {
                JsonObject vic = root.getAsJsonObject("victory");
                victoryOps = ops(vic.getAsJsonArray("ops"));
                JsonArray at = vic.getAsJsonArray("at");
                // Only the first three numbers of "at" are used: x, y and z, with no yaw or pitch.
                victory = new double[]{at.get(0).getAsDouble(), at.get(1).getAsDouble(), at.get(2).getAsDouble()};
            }
        } catch (Exception e) {
            pl.getLogger().severe("Dropper: dropper_levels.json could not be read: " + e);
            return false;
        }

        builtFile = new File(pluginFolder, "dropper_built.json");
        try {
            if (builtFile.isFile()) {
                // Expects a flat object such as {"0":"victory","3":"<hash>"}. A non-numeric key
                // throws, and entries put before that point stay in the map.
                JsonObject map = JsonParser.parseString(Files.readString(builtFile.toPath())).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : map.entrySet()) {
                    built.put(Integer.parseInt(entry.getKey()), entry.getValue().getAsString());
                }
            }
        } catch (Exception e) {
            pl.getLogger().warning("Dropper: dropper_built.json unreadable, everything is rebuilt: " + e);
        }
        pl.getLogger().info("Dropper: " + levels.size() + " levels loaded, " + builtCount() + " already built");
        return true;
    }

    /**
     * Fills the placement fields shared by a level and its part 2. A missing required key throws,
     * and load reports that as an unreadable book.
     */
    private void place(Spec spec, JsonObject obj) {
        spec.start = ints(obj.getAsJsonArray("start"));
        spec.startBox = ints(obj.getAsJsonArray("start_box"));
        spec.portal = ints(obj.getAsJsonArray("portal"));
        spec.region = ints(obj.getAsJsonArray("region"));
        spec.killY = obj.get("kill_y").getAsInt();
        spec.half = obj.get("half").getAsInt();
        // The colour is given as a hexadecimal string; a leading '#' is stripped before base-16
        // parsing.
        spec.portalColor = Color.fromRGB(Integer.parseInt(obj.get("portal_rgb").getAsString().replace("#", ""), 16));
        if (obj.has("spinners")) {
            for (JsonElement e : obj.getAsJsonArray("spinners")) {
                JsonObject sp = e.getAsJsonObject();
                Spin spin = new Spin();
                spin.x = sp.get("x").getAsInt();
                spin.y = sp.get("y").getAsInt();
                spin.z = sp.get("z").getAsInt();
                spin.r = sp.get("r").getAsInt();
                // Arms default to the field radius when no separate length is given.
                spin.len = sp.has("len") ? sp.get("len").getAsInt() : spin.r;
                spin.arms = sp.get("arms").getAsInt();
                spin.width = sp.get("width").getAsInt();
                spin.speed = sp.get("speed").getAsDouble();
                spin.dir = sp.get("dir").getAsInt();
                spin.phase = sp.get("phase").getAsDouble();
                spin.block = data(sp.get("block").getAsString());
                spin.hub = data(sp.get("hub").getAsString());
                spec.spinners.add(spin);
            }
        }
    }

    private static int[] ints(JsonArray array) {
        int[] out = new int[array.size()];
        for (int i = 0; i < out.length; i++) out[i] = array.get(i).getAsInt();
        return out;
    }

    /**
     * Each row is [kind, x1, y1, z1, x2, y2, z2, ...]. The first seven entries are read for every
     * row, so even unknown kinds must have them.
     */
    private static List<Op> ops(JsonArray array) {
        List<Op> result = new ArrayList<>(array.size());
        for (JsonElement element : array) {
            JsonArray row = element.getAsJsonArray();
            String kind = row.get(0).getAsString();
            int[] xyz = new int[6];
            for (int i = 0; i < 6; i++) xyz[i] = row.get(1 + i).getAsInt();
            switch (kind) {
                // A "fill" row carries its block id at index 7.
                case "fill" -> result.add(new Op(kind, xyz[0], xyz[1], xyz[2], xyz[3], xyz[4], xyz[5],
                        row.get(7).getAsString(), null, null, null, 0));
                // A portal row needs no block id: it always places end_portal blocks, which
                // onPortal and onPortalEnter keep from transporting anyone.
                case "portal" -> result.add(new Op(kind, xyz[0], xyz[1], xyz[2], xyz[3], xyz[4], xyz[5],
                        "end_portal", null, null, null, 0));
                // A wall row is laid out as pattern name (7), cell size (8), then blocks a, b and
                // c (9 to 11).
                case "wall" -> result.add(new Op(kind, xyz[0], xyz[1], xyz[2], xyz[3], xyz[4], xyz[5],
                        row.get(9).getAsString(), row.get(10).getAsString(), row.get(11).getAsString(),
                        row.get(7).getAsString(), row.get(8).getAsInt()));
                // Unknown kinds are dropped without a message.
                default -> { }
            }
        }
        return result;
    }

    /**
     * The gamerules are set through console commands, so they apply to whichever world that
     * command targets, not only to pl.world().
     */
    void enable() {
        World world = pl.world();
        for (String rule : new String[]{"advance_time false", "advance_weather false", "spawn_mobs false",
                "fall_damage false", "show_death_messages false", "immediate_respawn true",
                "keep_inventory true", "spawn_patrols false", "spawn_wandering_traders false",
                "show_advancement_messages false"}) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "gamerule " + rule);
        }
        world.setTime(6000L);
        world.setStorm(false);

        // All four timers run on the main thread, like the event handlers, so the shared maps and
        // counters are never touched concurrently. tickAll runs every tick from tick 1, the
        // builder every tick from tick 20, the portal glow every 4 ticks, and spinners every tick
        // from tick 5.
        Bukkit.getScheduler().runTaskTimer(pl, this::tickAll, 1L, 1L);
        Bukkit.getScheduler().runTaskTimer(pl, this::buildTick, 20L, 1L);
        Bukkit.getScheduler().runTaskTimer(pl, this::portalFx, 10L, 4L);
        Bukkit.getScheduler().runTaskTimer(pl, this::spinTick, 5L, 1L);
    }

    // === the build ledger engine =============================================

    private final ArrayDeque<int[]> cursor = new ArrayDeque<>();
    /**
     * 0 means idle, -1 the victory stage, and n > 0 level n.
     */
    private int buildingLevel = 0;
    /**
     * buildOp indexes the current op list. buildCell is the next cell inside the current op, or -1
     * when a newly chosen target still needs its reset pass.
     */
    private long buildOp = 0, buildCell = 0;
    long blocksPlaced = 0;
    /** Build time per tick, in milliseconds. */
    int budgetMs = 20;

    int builtCount() {
        int count = 0;
        for (Spec spec : levels) if (spec.hash.equals(built.get(spec.n))) count++;
        return count;
    }

    /**
     * A level counts as built only if the ledger holds exactly its current hash. Editing a level's
     * hash in the JSON, or rebuild storing "old", therefore queues it again.
     */
    boolean isBuilt(int level) {
        if (level < 1 || level > levels.size()) return false;
        Spec spec = levels.get(level - 1);
        return spec.hash.equals(built.get(spec.n));
    }

    /** Next thing to build: the victory stage (-1) first, then the levels players
     *  are on and their next two, then the rest in order; 0 when all is built. */
    private int nextToBuild() {
        if (!"victory".equals(built.get(0)) && victoryOps.size() > 0) return -1;
        for (Player player : Bukkit.getOnlinePlayers()) {
            // A player on level 5 of 30 makes levels 5, 6 and 7 candidates, in that order. A
            // stored level below 1 is treated as level 1.
            int pos = Math.max(1, pl.klevel(player));
            for (int n = pos; n <= Math.min(levels.size(), pos + 2); n++) {
                if (!isBuilt(n)) return n;
            }
        }
        // Otherwise: natural order.
        for (int n = 1; n <= levels.size(); n++) {
            if (!isBuilt(n)) return n;
        }
        if (!"victory".equals(built.get(0)) && victoryOps.size() > 0) return -1;
        return 0; // everything built
    }

    private boolean anyPlaying() {
        return !Bukkit.getOnlinePlayers().isEmpty();
    }

    /**
     * The build work resumes across calls: buildingLevel, buildOp, buildCell and clearOps keep
     * their place, so one op may span many ticks. The loop stops at the first op that runs out of
     * time.
     */
    private void buildTick() {
        // With the default 20 ms, building takes at most about 40% of a 50 ms server tick, plus up
        // to 256 block writes of overshoot inside runOp.
        long deadline = System.nanoTime() + budgetMs * 1_000_000L;
        while (System.nanoTime() < deadline) {
            if (buildingLevel == 0) {
                buildingLevel = nextToBuild();
                if (buildingLevel == 0) return;
                // Setting buildCell to -1 makes the next pass run the one-time reset check before
                // any op.
                buildOp = 0; buildCell = -1;
                pl.getLogger().info("Dropper: building "
                    + (buildingLevel > 0 ? "level " + buildingLevel : "the victory stage"));
            }
            List<Op> ops = buildingLevel > 0 ? levels.get(buildingLevel - 1).ops : victoryOps;

            // Reset pass for a level that was built before.
            if (buildCell == -1) {
                buildCell = 0;
                // The air fills are queued only for a level that already has a ledger entry,
                // whatever its hash. A first build writes straight into the world.
                if (buildingLevel > 0 && built.containsKey(buildingLevel)) {
                    Spec spec = levels.get(buildingLevel - 1);
                    List<int[]> regions = new ArrayList<>();
                    regions.add(spec.region);
                    if (spec.part2 != null) regions.add(spec.part2.region);
                    for (int[] reg : regions)
                        clearOps.add(new Op("fill", reg[0], reg[1], reg[2], reg[0] + reg[3], reg[1] + reg[4], reg[2] + reg[5],
                            "air", null, null, null, 0));
                    // Forgetting the occupied cells matters because the air fill already wiped
                    // them; turn then clears and redraws the whole field.
                    for (Spin spin : spec.spinners) { spin.cells.clear(); spin.cleared = false; }
                    if (spec.part2 != null) for (Spin spin : spec.part2.spinners) { spin.cells.clear(); spin.cleared = false; }
                }
            }
            // Queued clears run to completion before any op of the level, so nothing freshly
            // placed is wiped.
            if (!clearOps.isEmpty()) {
                Op fill = clearOps.peek();
                // The clear stays at the head of the queue until it finishes, so a timed-out fill
                // resumes from buildCell on the next tick.
                if (!runOp(fill, deadline)) return;
                clearOps.poll();
                buildCell = 0;
                continue;
            }
            // The ledger entry is written and saved only after the last op finishes. A restart
            // mid-build therefore redoes that level; the reset pass clears first if an older entry
            // existed.
            if (buildOp >= ops.size()) {
                if (buildingLevel > 0) built.put(buildingLevel, levels.get(buildingLevel - 1).hash);
                else built.put(0, "victory");
                saveBuilt();
                pl.getLogger().info("Dropper: built " + (buildingLevel > 0 ? "level " + buildingLevel : "the victory stage")
                    + " (" + builtCount() + "/" + levels.size() + ")");
                buildingLevel = 0;
                continue;
            }
            Op op = ops.get((int) buildOp);
            // On a timeout buildOp stays put, and the next tick resumes the same op at the saved
            // buildCell.
            if (!runOp(op, deadline)) return;
            buildOp++;
            buildCell = 0;
        }
    }

    /** Air fills that clear a level's regions before it is rebuilt. */
    private final ArrayDeque<Op> clearOps = new ArrayDeque<>();

    /**
     * Places the op's blocks starting at buildCell. It returns true when every cell is done and
     * false when the deadline came first, leaving buildCell pointing at the next cell.
     */
    private boolean runOp(Op op, long deadline) {
        World world = pl.world();
        int minX = Math.min(op.x1, op.x2), maxX = Math.max(op.x1, op.x2);
        int minY = Math.min(op.y1, op.y2), maxY = Math.max(op.y1, op.y2);
        int minZ = Math.min(op.z1, op.z2), maxZ = Math.max(op.z1, op.z2);
        // Counting is inclusive: corners 0 and 2 give a size of 3.
        long sizeX = maxX - minX + 1, sizeY = maxY - minY + 1, sizeZ = maxZ - minZ + 1;
        long total = sizeX * sizeY * sizeZ;
        boolean wall = op.kind.equals("wall");
        BlockData fill = wall ? null : data(op.a);
        BlockData a = wall ? data(op.a) : null, b = wall ? data(op.b) : null, c = wall ? data(op.c) : null;
        int done = 0;
        while (buildCell < total) {
            long idx = buildCell++;
            // Cells go in y-major, then x, then z order. For a 2 x 2 x 3 box (x, y, z), idx 7
            // gives y = 7 / 6 = 1, rem = 1, x = 1 / 3 = 0, z = 1 % 3 = 1.
            int y = (int) (minY + idx / (sizeX * sizeZ));
            long rem = idx % (sizeX * sizeZ);
            int x = (int) (minX + rem / sizeZ);
            int z = (int) (minZ + rem % sizeZ);
            BlockData type = fill;
            if (wall) {
                // A wall one block thick in x runs along z, so z drives the pattern column; any
                // other wall uses x.
                int r = minX == maxX ? z : x;
                type = pattern(op.pattern, op.cell, r, y, a, b, c);
            }
            Block block = world.getBlockAt(x, y, z);
            // Blocks already in the wanted state are skipped. The false argument places blocks
            // without physics updates, so sand or water cannot shift while the build is in
            // progress.
            if (!block.getBlockData().equals(type)) block.setBlockData(type, false);
            // Counts cells visited, including ones left unchanged.
            blocksPlaced++;
            done++;
            // Check the clock mid-op: a wall can be thousands of cells wide.
            if ((done & 0xFF) == 0 && System.nanoTime() >= deadline) return buildCell >= total;
        }
        return true;
    }

    /**
     * Chooses a wall block for column r and height y. All three patterns use floor division and
     * floorMod, so negative coordinates continue the pattern instead of mirroring at zero.
     */
    static BlockData pattern(String name, int cell, int r, int y, BlockData a, BlockData b, BlockData c) {
        // A cell of 0 or less is treated as 1, so the divisions below never divide by zero.
        cell = Math.max(1, cell);
        return switch (name) {
            case "band" -> {
                // every (3 * cell + 1)th row is a course of c
                int period = 3 * cell + 1;
                if (Math.floorMod(y, period) == 0) yield c;
                // With cell 2 the period is 7: y = 0 is the c course, y = 1-2 are band 0, y = 3-4
                // band 1, and y = 5-6 band 2; y = 7 starts the next period at band 3.
                int band = Math.floorDiv(y, period) * 3 + Math.floorDiv(Math.floorMod(y, period) - 1, cell);
                // Because + binds tighter than &, this tests the parity of (column block + band).
                // With cell 2, r = 3 and y = 3 that is 1 + 1 = 2, which is even, giving a.
                boolean high = (Math.floorDiv(r, cell) + band & 1) == 0;
                yield high ? a : b;
            }
            case "brick" -> {
                int course = Math.floorDiv(y, cell);
                // Bricks are 2 * cell wide, and odd courses shift by cell. With cell 1, course 0
                // gives a for r = 0-1 and b for r = 2-3; course 1 gives b for r = 0 and a for r =
                // 1-2.
                yield (course + Math.floorDiv(r + (course & 1) * cell, 2 * cell) & 1) == 0 ? a : b;
            }
            // Plain checkerboard of cell-sized squares, used for any other pattern name.
            default -> (Math.floorDiv(y, cell) + Math.floorDiv(r, cell) & 1) == 0 ? a : b;
        };
    }

    private BlockData data(String id) {
        // Ids without a namespace get "minecraft:", so "stone" and "minecraft:stone" share one
        // parse but keep separate cache entries.
        return dataCache.computeIfAbsent(id, value -> Bukkit.createBlockData(value.contains(":") ? value : "minecraft:" + value));
    }

    /**
     * Rewrites the whole ledger from the map each time. A failed write is only logged, and the
     * in-memory map stays authoritative until restart.
     */
    private void saveBuilt() {
        StringBuilder out = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<Integer, String> entry : built.entrySet()) {
            if (!first) out.append(',');
            first = false;
            out.append('"').append(entry.getKey()).append("\":\"").append(entry.getValue()).append('"');
        }
        try {
            Files.writeString(builtFile.toPath(), out.append('}').toString());
        } catch (Exception e) {
            pl.getLogger().warning("Dropper: dropper_built.json not saved: " + e);
        }
    }

    String status() {
        return "DROPPER levels=" + levels.size() + " built=" + builtCount()
            + " building=" + buildingLevel + " op=" + buildOp + " blocks=" + blocksPlaced
            + " victory=" + ("victory".equals(built.get(0)) ? 1 : 0);
    }

    /** Dev hook: force a rebuild (level 0 = victory stage). */
    void rebuild(int level) {
        // "old" keeps the ledger key, so buildTick's reset pass clears the region before building.
        // Removing key 0 simply makes the victory stage unbuilt again.
        if (level == 0) built.remove(0); else built.put(level, "old");
        // Dropping the current target makes buildTick pick again, resetting buildOp and buildCell.
        // Any air fills already queued still run first.
        if (buildingLevel == (level == 0 ? -1 : level)) buildingLevel = 0;
        saveBuilt();
    }

    // === runtime =============================================================

    Run run(Player player) {
        return runs.computeIfAbsent(player.getUniqueId(), uuid -> new Run());
    }

    /**
     * Centres the player on the start block with the stored yaw and pitch. Throws if level is
     * outside 1..levels.size().
     */
    Location start(int level) {
        int[] pose = levels.get(level - 1).start;
        return new Location(pl.world(), pose[0] + 0.5, pose[1], pose[2] + 0.5, pose[3], pose[4]);
    }

    /**
     * Callers must first check playing, because an out-of-range stored level throws here.
     */
    Spec cur(Player player) {
        Spec spec = levels.get(pl.klevel(player) - 1);
        return run(player).part2 && spec.part2 != null ? spec.part2 : spec;
    }

    /** PART II banner. */
    private void partTitle(Player player) {
        player.showTitle(Title.title(
            Component.text("PART II", TextColor.color(0xFFC83D))
                .decoration(TextDecoration.BOLD, true),
            Component.empty(),
            Title.Times.times(
                Duration.ofMillis(250), Duration.ofMillis(1800),
                Duration.ofMillis(500))));
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE,
            SoundCategory.MASTER, 0.7f, 1.2f);
    }

    /** Resets the player on the level, then moves them to its part-2 start. */
    String teleportPart2(Player player, int level) {
        // The full reset comes first: the built check, disarm, stored level and grace all come
        // from teleport. Only then is part2 set, since teleport clears it.
        String result = teleport(player, level);
        if (!result.equals("ok")) return result;
        Spec spec = levels.get(level - 1);
        if (spec.part2 == null) return result;
        run(player).part2 = true;
        int[] pose = spec.part2.start;
        Location here = new Location(pl.world(), pose[0] + 0.5, pose[1], pose[2] + 0.5, pose[3], pose[4]);
        // The chunk is loaded before teleporting so the chamber exists under the player at
        // arrival.
        here.getChunk().load();
        // Fall distance and velocity are zeroed both before and after the move so no momentum from
        // the fall carries into the chamber.
        player.setFallDistance(0);
        player.setVelocity(new Vector());
        player.teleport(here);
        player.setVelocity(new Vector());
        // Respawning now lands in the part-2 chamber rather than the level start.
        player.setRespawnLocation(here, true);
        return "ok";
    }

    /**
     * Returns "ok" on success; otherwise a reason string, and the player is not moved.
     */
    String teleport(Player player, int level) {
        if (player.isDead()) return "dead";
        if (!isBuilt(level)) return "building level " + level;
        if (player.isInsideVehicle()) player.leaveVehicle();
        Run run = run(player);
        // A 6-tick grace lets the client settle after the teleport. When called from fail or
        // success, this replaces the 40-tick grace set a moment earlier.
        run.armed = false; run.part2 = false; run.graceUntil = tick + GRACE_TICKS; run.dy = 0;
        Location target = start(level);
        target.getChunk().load();
        player.setFallDistance(0);
        player.setVelocity(new Vector());
        player.teleport(target);
        player.setVelocity(new Vector());
        player.setRespawnLocation(target, true);
        player.setFireTicks(0);
        // The level is stored in the player's persistent data, so it survives relogging.
        player.getPersistentDataContainer().set(pl.kLevel(), PersistentDataType.INTEGER, level);
        return "ok";
    }

    /**
     * True only for a living player in the dropper world, not in creative or spectator mode, on a
     * valid level, and without a completed run.
     */
    private boolean playing(Player player) {
        if (player.isDead() || !player.getWorld().equals(pl.world())) return false;
        GameMode gm = player.getGameMode();
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) return false;
        int level = pl.klevel(player);
        return level >= 1 && level <= levels.size() && !pl.completed(player);
    }

    /** Margin around the player hitbox that counts as block contact. */
    static final double CONTACT = 0.03;
    static final int GRACE_TICKS = 6;

    // Sweeps the move in steps of at most 0.2 blocks so fast falls cannot skip
    // past a portal or a block between two samples.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!playing(player)) return;
        Run run = run(player);
        Location wasLoc = event.getFrom(), toLoc = event.getTo();
        // The step is recorded even during grace or while unarmed, so velocity can report it once
        // the run arms.
        run.dx = toLoc.getX() - wasLoc.getX();
        run.dy = toLoc.getY() - wasLoc.getY();
        run.dz = toLoc.getZ() - wasLoc.getZ();
        if (tick < run.graceUntil) return;
        Spec spec = cur(player);
        if (!run.armed) {
            if (toLoc.getY() < spec.start[1] - 0.6) run.armed = true;
            else return;
        }
        double dxv = toLoc.getX() - wasLoc.getX();
        double dyv = toLoc.getY() - wasLoc.getY();
        double dzv = toLoc.getZ() - wasLoc.getZ();
        // A fall of 1.0 block gives ceil(1.0 / 0.2) = 5 samples at t = 0.2, 0.4 … 1.0. A
        // zero-length move still takes one sample at the destination.
        int samples = Math.max(1, (int) Math.ceil(Math.sqrt(dxv*dxv + dyv*dyv + dzv*dzv) / 0.2));
        for (int i = 1; i <= samples; i++) {
            double t = (double) i / samples;
            double sx = wasLoc.getX() + dxv * t, sy = wasLoc.getY() + dyv * t, sz = wasLoc.getZ() + dzv * t;
            // The portal is tested before contact at each sample, so a step reaching both the
            // portal and a block counts as a success.
            if (inPortal(spec, sx, sy, sz)) {
                // The result is deferred to the next tick rather than teleporting inside the move
                // event. Disarming right away makes later moves and tickAll ignore the player
                // until it runs.
                Bukkit.getScheduler().runTask(pl, () -> success(player, spec.n));
                run.armed = false; run.graceUntil = tick + 40;
                return;
            }
            if (touching(player.getWorld(), sx, sy, sz) || sy < spec.killY) {
                // Like success, the failure runs a tick later. sx, sy and sz are copied into the
                // lambda because the loop moves on.
                Bukkit.getScheduler().runTask(pl, () -> fail(player, spec.n, sx, sy, sz, sy < spec.killY ? "void" : "touch"));
                run.armed = false; run.graceUntil = tick + 40;
                return;
            }
        }
    }

    /**
     * Per-tick poll alongside onMove. It catches players who stop moving, such as landing and
     * standing still, and also judges standing on the ground, which onMove does not.
     */
    private void tickAll() {
        tick++;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!playing(player)) continue;
            Run run = run(player);
            // Hunger is pinned full every tick for active players.
            player.setFoodLevel(20);
            if (tick < run.graceUntil) continue;
            Location loc = player.getLocation();
            Spec spec = cur(player);
            if (!run.armed && loc.getY() < spec.start[1] - 0.6) run.armed = true;
            if (!run.armed) continue;

            if (inPortal(spec, loc.getX(), loc.getY(), loc.getZ())) {
                run.armed = false; run.graceUntil = tick + 40;
                success(player, spec.n);
                continue;
            }
            // The reason is "landed" only when the server reports the player on the ground. A
            // kill-height exit here is reported as "touch", because that branch never checks the
            // height.
            if (player.isOnGround() || touching(player.getWorld(), loc.getX(), loc.getY(), loc.getZ()) || loc.getY() < spec.killY) {
                run.armed = false; run.graceUntil = tick + 40;
                fail(player, spec.n, loc.getX(), loc.getY(), loc.getZ(),
                    player.isOnGround() ? "landed" : "touch");
            }
        }
    }

    static boolean inPortal(Spec spec, double x, double y, double z) {
        // Portal at y = 50 accepts feet strictly between 46 and 50.95, so a player falling through
        // the end_portal block layer and up to four blocks under it counts.
        int[] p = spec.portal;
        // from just under a block above the portal down to 4 blocks below it
        return y < p[1] + 0.95 && y > p[1] - 4 && x >= p[0] && x <= p[3] + 1 && z >= p[2] && z <= p[5] + 1;
    }

    /** Tangible-block test for a player hitbox (0.6 x 1.8) at the given feet. */
    static boolean touching(World world, double fx, double fy, double fz) {
        // The standard 0.6 x 1.8 hitbox is widened by CONTACT on each side and below, and by half
        // of it above. Grazing a wall or block top within 0.03 therefore counts as contact.
        BoundingBox box = new BoundingBox(fx - 0.3 - CONTACT, fy - CONTACT, fz - 0.3 - CONTACT,
            fx + 0.3 + CONTACT, fy + 1.8 + CONTACT / 2, fz + 0.3 + CONTACT);
        // Visits every block whose cell the widened box reaches. Feet at y = 10.0 give minY 9.97,
        // so the block at y = 9 is checked.
        for (int x = (int) Math.floor(box.getMinX()); x <= (int) Math.floor(box.getMaxX()); x++)
        for (int y = (int) Math.floor(box.getMinY()); y <= (int) Math.floor(box.getMaxY()); y++)
        for (int z = (int) Math.floor(box.getMinZ()); z <= (int) Math.floor(box.getMaxZ()); z++) {
            Block block = world.getBlockAt(x, y, z);
            Material type = block.getType();
            // Air and the end portal never count, so entering the goal cannot trigger a failure.
            if (type.isAir() || type == Material.END_PORTAL) continue;
            // Collision shapes are in block-local coordinates, so the box is shifted by the block
            // position before the overlap test. Blocks with an empty collision shape never count.
            if (block.getCollisionShape().overlaps(box.clone().shift(-x, -y, -z))) return true;
        }
        return false;
    }

    /**
     * Sends the player back to the start of the level, and the failure counts toward run.fails.
     */
    private void fail(Player player, int level, double x, double y, double z, String last) {
        // A deferred failure is dropped if the player left, has since changed level, or has
        // finished.
        if (!player.isOnline() || pl.klevel(player) != level || pl.completed(player)) return;
        Run run = run(player);
        run.fails++;
        run.last = last;
        run.lastFail = tick;
        player.getWorld().spawnParticle(Particle.CLOUD, x, y + 0.9, z, 12, 0.3, 0.4, 0.3, 0.02);
        // teleport clears part2, so a failure in a part-2 chamber restarts the level from part 1.
        teleport(player, level);
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, SoundCategory.MASTER, 0.9f, 0.6f);
        pl.getLogger().info("KPK " + player.getName() + " dropper fail (" + last + ") on level " + level
            + " at " + String.format(Locale.ROOT, "%.1f,%.1f,%.1f", x, y, z) + ": back to the start");
    }

    /**
     * Handles a portal hit: part 1 of a two-part level leads to part 2; the last level leads to
     * completion; otherwise the player moves to the next level.
     */
    private void success(Player player, int level) {
        if (!player.isOnline() || pl.klevel(player) != level || pl.completed(player)) return;
        Run run = run(player);
        run.last = "portal";
        Spec spec = levels.get(level - 1);
        // The burst is drawn at the centre of the portal just entered, in that chamber's colour.
        Spec active = run.part2 && spec.part2 != null ? spec.part2 : spec;
        int[] p = active.portal;
        player.getWorld().spawnParticle(Particle.DUST, (p[0] + p[3] + 1) / 2.0, p[1] + 1, (p[2] + p[5] + 1) / 2.0,
            40, 0.8, 0.6, 0.8, new Particle.DustOptions(active.portalColor, 1.6f));
        if (spec.part2 != null && !run.part2) {
            // first portal of a two-part level: on to the part-2 start.
            // Not a completion and not an advancement.
            teleportPart2(player, level);
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, SoundCategory.MASTER, 0.8f, 1f);
            partTitle(player);
            pl.getLogger().info("KPK " + player.getName() + " reached part 2 of level " + level + " (dropper portal)");
            return;
        }
        // Finishing part 2 of the last level also lands here, because run.part2 is set by then.
        if (level >= levels.size()) {
            complete(player);
            return;
        }
        if (!teleport(player, level + 1).equals("ok")) {
            // teleport resets part2, so a player waiting after a two-part level restarts it from
            // part 1 until the next level is built.
            teleport(player, level);  // not built yet: player waits on the current level
            pl.hud().note(player, "yellow", "NEXT LEVEL LOADING");
            return;
        }
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, SoundCategory.MASTER, 0.8f, 1.3f);
        player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, SoundCategory.MASTER, 1f, 1.2f);
        pl.getLogger().info("KPK " + player.getName() + " reached level " + (level + 1) + " (dropper portal)");
    }

    private void complete(Player player) {
        // The done flag and the stored level are both written, so playing turns false and onJoin
        // sends the player to the victory spot on return.
        player.getPersistentDataContainer().set(pl.kDone(), PersistentDataType.BYTE, (byte) 1);
        player.getPersistentDataContainer().set(pl.kLevel(), PersistentDataType.INTEGER, levels.size());
        Location at = new Location(pl.world(), victory[0], victory[1], victory[2], 0, 0);
        at.getChunk().load();
        player.setVelocity(new Vector());
        player.setFallDistance(0);
        player.teleport(at);
        player.setRespawnLocation(at, true);
        pl.getLogger().info("KPK " + player.getName() + " completed all " + levels.size() + " levels");
        pl.victory.victory(player);
    }

    // === spinners ============================================================

    int spinCells = 0;

    /** Forced-active spinner levels (dev/verification hook). */
    final Set<Integer> spinTest = new HashSet<>();

    /** Levels whose spinners are turned this tick: the levels somebody in the
     *  world is on, plus the forced ones. */
    private void spinTick() {
        // The forced set is copied so the levels of online players can be added without changing
        // spinTest.
        Set<Integer> active = new HashSet<>(spinTest);
        for (Player player : Bukkit.getOnlinePlayers()) {
            int level = pl.klevel(player);
            // Only a player in the dropper world makes a level's spinners turn, whatever their
            // playing state.
            if (level >= 1 && level <= levels.size() && player.getWorld().equals(pl.world())) {
                active.add(level);
            }
        }
        int count = 0;
        for (int level : active) {
            Spec spec = levels.get(level - 1);
            // Unbuilt levels are skipped, so spinner writes never compete with the builder or its
            // clearing pass over the same region.
            if (!isBuilt(level)) continue;
            List<Spin> spins = new ArrayList<>(spec.spinners);
            if (spec.part2 != null) spins.addAll(spec.part2.spinners);
            for (Spin spin : spins) {
                // Forced levels keep their spinner chunks loaded.
                if (spinTest.contains(level)) {
                    // Shifting by 4 gives chunk coordinates. A spinner at x = 100 with r = 10
                    // covers chunks 5 (90 >> 4) to 6 (110 >> 4). Tickets are added again each
                    // tick.
                    for (int cx = (spin.x - spin.r) >> 4; cx <= (spin.x + spin.r) >> 4; cx++)
                    for (int cz = (spin.z - spin.r) >> 4; cz <= (spin.z + spin.r) >> 4; cz++)
                        pl.world().getChunkAt(cx, cz).addPluginChunkTicket(pl);
                }
                count += turn(spin);
            }
        }
        spinCells = count;
    }

    /**
     * Redraws one spinner for the current tick and returns how many cells it occupies. It does
     * nothing while the hub's chunk is unloaded.
     */
    private int turn(Spin spin) {
        World world = pl.world();
        if (!world.isChunkLoaded(spin.x >> 4, spin.z >> 4)) return 0;
        // The first call after load or rebuild empties the whole (2r + 1)² square at the spinner
        // height, removing any blocks the build left there.
        if (!spin.cleared) {
            // Clear the spinner field at its height once.
            for (int dx = -spin.r; dx <= spin.r; dx++)
            for (int dz = -spin.r; dz <= spin.r; dz++) {
                Block b = world.getBlockAt(spin.x + dx, spin.y, spin.z + dz);
                if (!b.getType().isAir()) b.setBlockData(data("air"), false);
            }
            spin.cleared = true;
        }
        // Every tick: arms rotate, cells change. Reconstruct the occupied set
        // from the geometry and pay only the cell delta in block writes.
        Set<Long> next = new HashSet<>();
        // With phase 0, speed 2 and dir -1, tick 45 gives -90 degrees. Arms are then spaced 360 /
        // arms degrees apart.
        double rotation = Math.toRadians(spin.phase + spin.dir * spin.speed * tick);
        // Width 3 gives lateral offsets -1, -0.5, 0, 0.5 and 1. The 1e-9 margin keeps the last
        // offset despite floating-point drift.
        double mid = (spin.width - 1) / 2.0;
        for (int arm = 0; arm < spin.arms; arm++) {
            double angle = rotation + arm * 2 * Math.PI / spin.arms;
            double cs = Math.cos(angle), sn = Math.sin(angle);
            // The 0.35 step along the arm and the 0.5 step across it are both under one block, so
            // a rotated arm leaves no gaps between filled cells.
            for (double step = 0; step <= spin.len + 0.5; step += 0.35) {
                for (double lat = -mid; lat <= mid + 1e-9; lat += 0.5) {
                    // The arm starts at 0.5, the centre of the hub cell, so its offsets count from
                    // that block's middle.
                    double px = 0.5 + step * cs - lat * sn;
                    double pz = 0.5 + step * sn + lat * cs;
                    int ix = (int) Math.floor(px), iz = (int) Math.floor(pz);
                    // Cells outside the square field are dropped, so an arm longer than r is cut
                    // off at the field's edge.
                    if (Math.abs(ix) > spin.r || Math.abs(iz) > spin.r) continue;
                    // Masking dz to 32 bits keeps a negative dz from overwriting dx: dx = -1 and
                    // dz = 2 decode back as key >> 32 = -1 and (int) key = 2.
                    next.add(((long) ix << 32) ^ (iz & 0xFFFFFFFFL));
                }
            }
        }
        // vacate cells no longer occupied (only last tick's occupied set)
        for (long key : spin.cells) {
            // Only cells left from the previous tick are cleared, so the block writes scale with
            // how much the arms moved.
            if (next.contains(key)) continue;
            Block block = world.getBlockAt(spin.x + (int) (key >> 32), spin.y, spin.z + (int) key);
            if (!block.getType().isAir()) block.setBlockData(data("air"), false);
        }
        for (long key : next) {
            int dx = (int) (key >> 32), dz = (int) key;
            // The cell at offset (0, 0) gets the hub block; every other cell gets the arm block.
            BlockData type = (dx == 0 && dz == 0) ? spin.hub : spin.block;
            // A cell carried over is rewritten only if something changed its block since the last
            // tick.
            if (spin.cells.contains(key)
                    && world.getBlockAt(spin.x + dx, spin.y, spin.z + dz).getBlockData().equals(type)) continue;
            world.getBlockAt(spin.x + dx, spin.y, spin.z + dz).setBlockData(type, false);
        }
        spin.cells = next;
        return next.size();
    }

    // === portal glow ==========================================================

    /** Dust in the portal colour and an end rod particle over the current
     *  portal, for players within 160 blocks of it vertically. */
    private void portalFx() {
        // Particles are sent to each player alone, with the force flag set, so only that player
        // sees their own current goal, and from far away.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!playing(player)) continue;
            Spec spec = cur(player);
            int[] p = spec.portal;
            if (Math.abs(player.getLocation().getY() - p[1]) > 160) continue;
            ThreadLocalRandom rng = ThreadLocalRandom.current();
            Particle.DustOptions dust = new Particle.DustOptions(spec.portalColor, 1.4f);
            // Width and depth are inclusive, so particles spread over the whole portal footprint.
            double w = p[3] - p[0] + 1, d = p[5] - p[2] + 1;
            for (int i = 0; i < 6; i++) {
                double x = p[0] + rng.nextDouble() * w, z = p[2] + rng.nextDouble() * d;
                player.spawnParticle(Particle.DUST, x, p[1] + 1.1 + rng.nextDouble() * 0.8, z, 1, 0, 0, 0, 0, dust, true);
            }
            player.spawnParticle(Particle.END_ROD, p[0] + rng.nextDouble() * w, p[1] + 1.2,
                p[2] + rng.nextDouble() * d, 1, 0, 0.02, 0, 0.01, null, true);
        }
    }

    // === protection & events =================================================

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDamage(EntityDamageEvent event) {
        // Only players in the dropper world are protected; damage elsewhere is left alone.
        if (!(event.getEntity() instanceof Player player) || !player.getWorld().equals(pl.world())) return;
        // A hit from an entity tagged "kaiser_punch" is not cancelled. Two ticks later the player
        // gets 1 health back, capped at 20.
        if (event instanceof EntityDamageByEntityEvent by
                && by.getDamager().getScoreboardTags().contains("kaiser_punch")) {
            Bukkit.getScheduler().runTaskLater(pl, () -> {
                if (player.isOnline() && !player.isDead())
                    player.setHealth(Math.min(20, player.getHealth() + 1));
            }, 2);
            return;
        }
        // Every other damage is cancelled, so falling into the void never kills. The void cause
        // below is the only route to a failure from damage.
        event.setCancelled(true);
        if (event.getCause() == EntityDamageEvent.DamageCause.VOID && playing(player)) {
            // The current stored level is read at run time, and fail drops the event if that
            // differs from the player's level.
            Bukkit.getScheduler().runTask(pl, () ->
                fail(player, pl.klevel(player), player.getX(), player.getY(), player.getZ(), "void"));
        }
    }

    @EventHandler
    public void onFood(FoodLevelChangeEvent event) {
        // Cancelled for every player in every world, along with the per-tick top-up in tickAll.
        if (event.getEntity() instanceof Player) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPortal(PlayerPortalEvent event) {
        // Portal transport is always cancelled, so end_portal blocks act purely as goals.
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPortalEnter(EntityPortalEnterEvent event) {
        event.setCancelled(true);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Runs two ticks after joining, and only if the player is still online.
        Bukkit.getScheduler().runTaskLater(pl, () -> {
            if (!player.isOnline()) return;
            // Survival becomes adventure; creative and spectator are kept, and playing ignores
            // those modes.
            if (player.getGameMode() == GameMode.SURVIVAL) player.setGameMode(GameMode.ADVENTURE);
            int level = pl.klevel(player);
            if (pl.completed(player)) {
                player.teleport(new Location(pl.world(), victory[0], victory[1], victory[2]));
                return;
            }
            // A stored level of 0, as written by holdAtStage, or any out-of-range value restarts
            // the run at level 1.
            if (level < 1 || level > levels.size()) {
                if (!teleport(player, 1).equals("ok")) holdAtStage(player);
                return;
            }
            if (!teleport(player, level).equals("ok")) holdAtStage(player);
        }, 2);
    }

    /**
     * Parks a player whose level is not built yet at the victory location. Storing level 0 makes
     * the next join try level 1 again.
     */
    private void holdAtStage(Player player) {
        Location lobby = new Location(pl.world(), victory[0], victory[1], victory[2]);
        lobby.getChunk().load();
        player.teleport(lobby);
        player.getPersistentDataContainer().set(pl.kLevel(), PersistentDataType.INTEGER, 0);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Fail counts and the armed state do not survive a relog; only the stored level and the
        // done flag do.
        runs.remove(event.getPlayer().getUniqueId());
    }

    // === STATE fields =========================================================

    Vector velocity(Player player) {
        Run run = run(player);
        // Reports zero while not armed, which includes grace, start platforms and moments after a
        // success or failure.
        if (!run.armed) return new Vector(0, 0, 0);
        return new Vector(run.dx, run.dy, run.dz);
    }

    String stateExtra(Player player) {
        Run run = run(player);
        return " levels=" + levels.size() + " built=" + builtCount()
            + " armed=" + (run.armed ? 1 : 0) + " fails=" + run.fails
            + " last=" + run.last + " part=" + (run.part2 ? 2 : 1) + " spinners=" + spinCells;
    }

    String lastReset(Player player) {
        Run run = run(player);
        // Gives "0:none" before any failure and, for example, "3:fail" after three.
        return run.fails + ":" + (run.fails == 0 ? "none" : "fail");
    }

    /**
     * Moves the player back to the start of their stored level. The level is raised to 1 when
     * below it and capped at levels.size() for the teleport, though the reply shows the raised but
     * uncapped number.
     */
    String unstuck(Player player) {
        int level = pl.klevel(player);
        if (level < 1) level = 1;
        String result = teleport(player, Math.min(level, levels.size()));
        return result.equals("ok") ? "UNSTUCK ok level=" + level : "UNSTUCK wait " + result;
    }
}
