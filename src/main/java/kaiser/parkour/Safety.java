package kaiser.parkour;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChunkSnapshot;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Fall recovery and the safety file: auto-reset on lava contact and deep
 * void (on by default) plus the emergency relocate to the level start.
 */
final class Safety {
    /** Void reset only this far below the region's lowest block. */
    static final int VOID_MARGIN = 5;
    /** Reset an unassigned player this far above the level's region. */
    static final int UP_MARGIN = 12;
    static final int KEEP_ABOVE_START = 30;
    /** Per-player minimum time between two Emergency Unstuck uses. */
    static final long UNSTUCK_COOLDOWN_MS = 2_000;

    private final KaiserParkour pl;
    /**
     * Per-level cache filled on first use of lowestBlock and kept for the life of this object.
     */
    private final Map<Integer, Integer> lowest = new HashMap<>();
    private final Map<UUID, Long> lastUnstuck = new HashMap<>();
    private final Map<UUID, String> lastReset = new HashMap<>();
    /** Resets by any cause per player. */
    private final Map<UUID, Integer> resetCount = new HashMap<>();
    boolean lava = true;
    boolean voidReset = true;
    private File file;

    Safety(KaiserParkour pl) {
        this.pl = pl;
    }

    void load() {
        file = new File(pl.getDataFolder(), "safety.yml");
        YamlConfiguration c = YamlConfiguration.loadConfiguration(file);
        lava = c.getBoolean("auto_reset_lava", true);
        voidReset = c.getBoolean("auto_reset_void", true);
    }

    void save() {
        YamlConfiguration c = new YamlConfiguration();
        c.set("auto_reset_lava", lava);
        c.set("auto_reset_void", voidReset);
        try {
            pl.getDataFolder().mkdirs();
            c.save(file);
        } catch (IOException e) {
            pl.getLogger().warning("safety.yml not saved: " + e);
        }
    }

    /** Remove the map's "lvl<n>" gravity modifiers for every level other than
     *  {@code current}. Returns whether anything was removed. */
    boolean clearGravity(Player p, int current) {
        AttributeInstance a = p.getAttribute(Attribute.GRAVITY);
        if (a == null) return false;
        boolean removed = false;
        for (AttributeModifier m : a.getModifiers()) {
            String key = m.getKey().getKey();
            if (!key.startsWith("lvl")) continue;
            int level;
            // lvl keys without a numeric suffix are ignored, as are keys with other prefixes.
            try { level = Integer.parseInt(key.substring(3)); }
            catch (NumberFormatException e) { continue; }
            if (level != current) {
                a.removeModifier(m);
                removed = true;
                pl.getLogger().info("KPK " + p.getName() + ": removed the map's level "
                        + level + " gravity modifier (" + m.getAmount() + ") outside that level");
            }
        }
        return removed;
    }

    /** Strip every level gravity modifier and movement effect, stop gliding
     *  and (in adventure/survival) flying, put out fire and stop all motion. */
    void clearMovement(Player p) {
        // Passing 0 removes every lvl<n> modifier except a lvl0 one.
        clearGravity(p, 0);
        for (PotionEffectType e : new PotionEffectType[] { PotionEffectType.LEVITATION,
                PotionEffectType.SLOW_FALLING, PotionEffectType.JUMP_BOOST })
            p.removePotionEffect(e);
        if (p.isGliding()) p.setGliding(false);
        if (p.getGameMode() == GameMode.ADVENTURE || p.getGameMode() == GameMode.SURVIVAL)
            p.setFlying(false);
        p.setFireTicks(0);
        p.setVisualFire(false);
        p.setFallDistance(0);
        p.setVelocity(new Vector(0, 0, 0));
    }

    /**
     * One tick of danger detection. {@code level} is the active level or 0 when
     * unassigned. Returns true when a reset was performed.
     */
    boolean check(Player p, int level, int intended) {
        // Gravity cleanup runs for every player, before the unassigned early return below.
        Location loc = p.getLocation();
        // keep the intended level's gravity modifier only up to 30 above its start
        boolean dropped = intended > 0 && loc.getY() <= KaiserParkour.STARTS[intended - 1][1] + KEEP_ABOVE_START;
        clearGravity(p, dropped ? intended : 0);
        if (level <= 0) return false;
        int[] r = KaiserParkour.REGIONS[level - 1];
        boolean inMap = loc.getWorld().equals(pl.world());
        // Unlike the void and height checks, lava is not restricted to the map world.
        if (lava && (p.isInLava() || loc.getBlock().getType() == Material.LAVA)) {
            return reset(p, level, "lava");
        }
        // Void reset applies only when no level or this level is intended, so a player heading to
        // another level is not reset against this level's floor.
        if (inMap && voidReset && loc.getY() < lowestBlock(level) - VOID_MARGIN && (intended == 0 || intended == level)) {
            return reset(p, level, "void");
        }
        // above the level only counts while no level is intended
        if (inMap && loc.getY() > r[1] + r[4] + UP_MARGIN && intended == 0) {
            return reset(p, level, "above the level");
        }
        return false;
    }

    private boolean reset(Player p, int level, String why) {
        // resume from the map checkpoint when the respawn point is one
        var result = pl.teleport(p, level, KaiserParkour.mapCheckpoint(p.getRespawnLocation(), level)
                ? pl.resume(p, level) : null);
        // A failed teleport is not counted and returns false, so the next tick may try again.
        if (!result.equals("ok")) return false;
        lastReset.put(p.getUniqueId(), why);
        resetCount.merge(p.getUniqueId(), 1, Integer::sum);
        pl.getLogger().info("KPK " + p.getName() + " " + why + ": back to the start of level " + level);
        return true;
    }

    /**
     * Fatal fall: back to the level's start (or its checkpoint, like reset())
     * with effects cleared, health, food and air restored and the hurt
     * animation and sound -- without a respawn.
     */
    void recover(Player p, int level, String why) {
        var checkpoint = KaiserParkour.mapCheckpoint(p.getRespawnLocation(), level)
                ? pl.resume(p, level) : null;
        if (!pl.teleport(p, level, checkpoint).equals("ok")) return;
        for (PotionEffect ef : p.getActivePotionEffects())
            p.removePotionEffect(ef.getType());
        AttributeInstance maxHealth = p.getAttribute(Attribute.MAX_HEALTH);
        // Falls back to 20 when the player has no max-health attribute.
        p.setHealth(maxHealth != null ? maxHealth.getValue() : 20.0);
        p.setAbsorptionAmount(0);
        p.setFoodLevel(20);
        p.setSaturation(5);
        p.setExhaustion(0);
        p.setFireTicks(0);
        p.setFreezeTicks(0);
        p.setRemainingAir(p.getMaximumAir());
        p.setFallDistance(0);
        p.playHurtAnimation(0);
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_HURT,
                SoundCategory.PLAYERS, 1f, 1f);
        lastReset.put(p.getUniqueId(), "fail");
        resetCount.merge(p.getUniqueId(), 1, Integer::sum);
        pl.getLogger().info("KPK " + p.getName() + " fatal " + why + ": back to "
                + (checkpoint != null ? "the checkpoint" : "the start") + " of level " + level + " (no respawn)");
    }

    /**
     * Emergency Unstuck: relocate the player to the start of their current
     * level (level 1 when none). Returns a compact verdict.
     */
    String unstuck(Player p) {
        long now = System.currentTimeMillis();
        Long last = lastUnstuck.get(p.getUniqueId());
        // The cooldown is checked before the death check, and the timestamp is stored only after
        // it. A dead player is therefore not charged a cooldown, but a failed teleport is.
        if (last != null && now - last < UNSTUCK_COOLDOWN_MS) return "UNSTUCK wait cooldown";
        // Completed players go to level 100.
        int level = pl.completed(p) ? 100 : pl.klevel(p);
        if (level <= 0) level = 1;
        if (p.isDead()) return "UNSTUCK wait dead";
        lastUnstuck.put(p.getUniqueId(), now);
        clearMovement(p);
        var result = pl.teleport(p, level);
        if (!result.equals("ok")) return "UNSTUCK wait " + result;
        lastReset.put(p.getUniqueId(), "unstuck");
        resetCount.merge(p.getUniqueId(), 1, Integer::sum);
        pl.getLogger().info("KPK " + p.getName() + " Emergency Unstuck: start of level " + level);
        return "UNSTUCK ok level=" + level;
    }

    /** "<resets>:<last-cause>"; the cause uses underscores instead of spaces. */
    String lastReset(Player p) {
        // For example "3:above_the_level"; with no resets, "0:-".
        return resetCount.getOrDefault(p.getUniqueId(), 0) + ":"
                + lastReset.getOrDefault(p.getUniqueId(), "-").replace(' ', '_');
    }

    /** Lowest non-air block inside a level's region, scanned once over chunk
     *  snapshots and cached; the void threshold is this minus VOID_MARGIN. */
    int lowestBlock(int level) {
        return lowest.computeIfAbsent(level, l -> {
            int[] r = KaiserParkour.REGIONS[l - 1];
            World world = pl.world();
            int found = Integer.MAX_VALUE;
            Map<Long, ChunkSnapshot> snaps = new HashMap<>();
            for (int x = r[0]; x <= r[0] + r[3]; x++)
                for (int z = r[2]; z <= r[2] + r[5]; z++) {
                    // >> 4 floors, so negative block coordinates map to the correct chunk.
                    int cx = x >> 4, cz = z >> 4;
                    ChunkSnapshot s = snaps.computeIfAbsent(
                            (long) cx << 32 ^ cz & 0xFFFFFFFFL,
                            k -> world.getChunkAt(cx, cz).getChunkSnapshot(false, false, false));
                    int top = Math.min(r[1] + r[4], world.getMaxHeight() - 1);
                    // Stopping at y < found skips heights no lower than the best block already
                    // known.
                    for (int y = Math.max(r[1], world.getMinHeight()); y <= top && y < found; y++)
                        if (!s.getBlockType(x & 15, y, z & 15).isAir()) {
                            found = y;
                            break;
                        }
                }
            // With no non-air block in the region, the region's bottom y is used.
            if (found == Integer.MAX_VALUE) found = r[1];
            pl.getLogger().info("KPK level " + l + ": lowest block y=" + found
                    + " (void reset below " + (found - VOID_MARGIN) + ")");
            return found;
        });
    }

}
