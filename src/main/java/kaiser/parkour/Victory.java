package kaiser.parkour;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.Vector;

/**
 * Victory celebration: a per-tick sequence of titles, sounds, particles
 * and firework rockets played around a player.
 *
 *   - opener      - instant totem pop + challenge-complete cue
 *   - helix       - END_ROD strands around the player
 *   - title       - "YOU WIN!" with a typed-in subtitle
 *   - bell ladder - 6 bell+pling notes at t=30..58
 *   - rings       - 4 / 6 / 8 rockets at t=10 / 40 / 70
 *   - circle      - 12 rockets, one every 2 ticks, at t=100..122
 *   - barrage     - 16 rockets in a wide circle plus 4 gold ones at t=150
 *   - finale      - big totem burst + sparkles + chime
 *
 * Every rocket is tagged "kaiser_victory" so cleanup can find and remove
 * them in any world.
 */
final class Victory implements Listener {

    static final int LENGTH = 262;
    static final String TAG = "kaiser_victory";

    private final KaiserParkour pl;
    private final Map<UUID, BukkitTask> running = new HashMap<>();
    private final List<Firework> rockets = new ArrayList<>();
    private File file;

    boolean enabled = true;
    int volume = 100;
    int titleDelay = 0;                  // ticks the title sequence is shifted after the opener

    int played;
    int rocketsLaunched;
    int soundsPlayed;

    Victory(KaiserParkour pl) { this.pl = pl; }

    void load() {
        file = new File(pl.getDataFolder(), "victory.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        enabled = yaml.getBoolean("enabled", true);
        // Clamped to 0..100 whatever the file holds.
        volume = Math.max(0, Math.min(100, yaml.getInt("volume", 100)));
        // Runs once, 40 ticks after load; if the "temp" objective is missing then, nothing is set
        // until the next save().
        Bukkit.getScheduler().runTaskLater(pl, this::mapTitle, 40L);
    }

    void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("enabled", enabled);
        yaml.set("volume", volume);
        try { pl.getDataFolder().mkdirs(); yaml.save(file); }
        catch (IOException ex) { pl.getLogger().warning("victory.yml not saved: " + ex); }
        mapTitle();
    }

    /**
     * Mirror victory.enabled into the #hide_title score of the "temp"
     * scoreboard objective: set to 1 when enabled, reset when disabled.
     */
    void mapTitle() {
        Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
        Objective temp = sb.getObjective("temp");
        // Without the objective the flag is not mirrored at all.
        if (temp == null) return;
        if (enabled) {
            temp.getScore("#hide_title").setScore(1);
        } else {
            // Resets only a score that exists.
            if (temp.getScore("#hide_title").isScoreSet()) temp.getScore("#hide_title").resetScore();
        }
    }

    boolean celebrating(Player p) { return running.containsKey(p.getUniqueId()); }

    /** Entry point when a player completes all levels. When disabled, only a
     *  plain VICTORY title is shown; otherwise the full celebration starts. */
    void victory(Player p) {
        // SUB is static, so every player's celebration shows the latest COUNT.
        SUB = KaiserParkour.COUNT + " LEVELS COMPLETED!";
        if (!enabled) {
            p.showTitle(Title.title(
                Component.text("VICTORY!", NamedTextColor.GOLD, TextDecoration.BOLD),
                Component.text("All " + KaiserParkour.COUNT + " levels completed!", NamedTextColor.YELLOW),
                Title.Times.times(Duration.ofMillis(500), Duration.ofSeconds(5), Duration.ofMillis(1500))));
            return;
        }
        start(p, false);
    }

    /** Start the celebration regardless of the enabled flag; test only marks the log line. */
    String start(Player p, boolean test) {
        SUB = KaiserParkour.COUNT + " LEVELS COMPLETED!";
        // Only one celebration per player; a second start is refused without touching the running
        // one.
        if (celebrating(p)) return "CELEBRATE busy";
        played++;
        int delay = titleDelay;
        final int total = LENGTH + delay;
        // Single-element array so the timer lambda can advance the tick counter.
        final int[] t = {0};
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(pl, () -> {
            // An offline player ends the celebration on the next tick instead of running on a
            // stale Player.
            if (!p.isOnline()) { stop(p); return; }
            step(p, t[0], delay);
            t[0]++;
            // t runs 0..total inclusive, so step() is called total+1 times; with delay 0 that is
            // lt 0..262.
            if (t[0] > total) stop(p);
        }, 1L, 1L);
        running.put(p.getUniqueId(), task);
        pl.getLogger().info("KPK " + p.getName() + ": victory celebration" + (test ? " (test)" : ""));
        return "CELEBRATE ok ticks=" + total;
    }

    void stop(Player p) {
        BukkitTask prev = running.remove(p.getUniqueId());
        if (prev != null) prev.cancel();
        // cleanup() removes every tagged rocket in every world, so it runs only once no other
        // player's celebration is still going.
        if (running.isEmpty()) cleanup();
    }

    void stopAll() {
        for (BukkitTask t : running.values()) t.cancel();
        running.clear();
        cleanup();
    }

    /** Remove the tracked rockets and any tagged fireworks still present in any world. */
    private void cleanup() {
        // Already-removed rockets are skipped; the world scan below catches tagged ones not in
        // this list.
        for (Firework fw : rockets) if (fw.isValid()) fw.remove();
        rockets.clear();
        for (World w : Bukkit.getWorlds()) {
            for (Firework fw : w.getEntitiesByClass(Firework.class)) {
                if (fw.getScoreboardTags().contains(Victory.TAG)) fw.remove();
            }
        }
    }

    /** Count tagged fireworks still present in any world. */
    int leftovers() {
        int n = 0;
        for (World w : Bukkit.getWorlds()) {
            for (Firework fw : w.getEntitiesByClass(Firework.class)) {
                if (fw.getScoreboardTags().contains(Victory.TAG)) n++;
            }
        }
        return n;
    }

    // ---- per-tick choreography --------------------------------------

    // Title colours: gold + accent yellow + white.
    private static final TextColor GOLD   = TextColor.color(0xFFC21A);
    private static final TextColor YELLOW = TextColor.color(0xFFF35A);
    private static final TextColor WHITE  = TextColor.color(0xFFFFFF);

    // Subtitle text; refreshed from KaiserParkour.COUNT on every start.
    private static String SUB = "100 LEVELS COMPLETED!";

    private void step(Player p, int t, int delay) {
        // Positions are taken from where the player stands this tick, so effects follow a moving
        // player.
        Location c = p.getLocation();

        // Everything after the opener and helix runs on a timeline shifted
        // by `delay` ticks. When delay==0 the two timelines coincide.
        final int lt = t - delay;

        // ---------- Beat 1: opener (not delay-shifted) ----------
        if (t == 0) {
            burst(p, Particle.TOTEM_OF_UNDYING, 70, 0.6);
            sound(p, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        }

        // ---------- Beat 2: particle helix (extended by delay) ----------
        // Twin END_ROD strands rotating around the player.
        if (t >= 20 && t <= 200 + delay && t % 2 == 0) {
            helix(p, t);
        }

        // ---------- Beats 3+ run only once the delay burns off ----------
        if (lt < 0) return;

        // ---------- Beat 3: title with typed subtitle + color cycle ----------
        //   lt  0..11 : "YOU WIN!" flashes white/gold every 2 ticks
        //   lt 12..   : color flips gold/yellow every 6 ticks
        //   lt 10..   : subtitle types in one character per tick
        //   up to lt 140 the title is refreshed each tick while typing,
        //   then every 6 ticks.
        if (lt <= 140 && (lt < 12 || lt % 6 == 0 || lt <= 12 + SUB.length())) {
            // Before lt 12 the colour changes every 2 ticks (0-1 white, 2-3 gold, ...); afterwards
            // every 6 ticks.
            TextColor mainColor = lt < 12
                ? (lt / 2 % 2 == 0 ? WHITE : GOLD)
                : (lt / 6 % 2 == 0 ? GOLD : YELLOW);
            // Typing starts at lt 10: at lt 15 the first 5 characters show; a 21-character
            // subtitle is complete at lt 31.
            int charCount = Math.max(0, Math.min(SUB.length(), lt - 10));
            TextComponent sub = Component.text(SUB.substring(0, charCount), NamedTextColor.YELLOW, TextDecoration.BOLD);
            // Each update appears instantly, stays 1500ms and fades out
            // in 250ms; from lt 136 it stays 200ms and fades out over 1s.
            p.showTitle(Title.title(
                Component.text("YOU WIN!", mainColor, TextDecoration.BOLD),
                sub,
                Title.Times.times(Duration.ZERO, Duration.ofMillis(lt >= 136 ? 200 : 1500), Duration.ofMillis(lt >= 136 ? 1000 : 250))));
        }

        // ---------- Beat 4: opening sounds ----------
        if (lt == 0) {
            sound(p, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
            sound(p, Sound.ENTITY_FIREWORK_ROCKET_TWINKLE, 1f, 1f);
        }

        // ---------- Beat 5: hat clicks while the subtitle types ----------
        // One soft, bright hat-click every 2 ticks of typing.
        if (lt >= 10 && lt <= 10 + SUB.length() && lt % 2 == 0) {
            // For a 21-character subtitle this clicks at lt 10, 12 ... 30: 11 clicks.
            sound(p, Sound.BLOCK_NOTE_BLOCK_HAT, 0.4f, 1.8f);
        }

        // ---------- Beat 6: bell ladder (lt=30..58) ----------
        // 6 notes between pitch 0.5 and 1.0. Each note also fires a pling
        // at the same pitch so the strike feels metallic and ringy.
        int[] bellT = {30, 34, 38, 44, 54, 58};
        float[] bellP = {0.50f, 0.63f, 0.75f, 1.00f, 0.75f, 1.00f};
        for (int i = 0; i < bellT.length; i++) {
            if (lt == bellT[i]) {
                sound(p, Sound.BLOCK_NOTE_BLOCK_BELL, 1f, bellP[i]);
                sound(p, Sound.BLOCK_NOTE_BLOCK_PLING, 0.6f, bellP[i]);
            }
        }

        // ---------- Beat 7: rocket rings (lt=10, 40, 70) ----------
        // Three rings of 4 -> 6 -> 8 rockets, with increasing radius and
        // different types so the same pop isn't seen three times.
        if (lt == 10)
            ring(c, 4, 5.0,  FireworkEffect.Type.BALL,  22, new Color[]{Color.RED, Color.ORANGE}, false, false);
        if (lt == 40)
            ring(c, 6, 7.0,  FireworkEffect.Type.STAR,  26, new Color[]{Color.AQUA, Color.BLUE, Color.WHITE}, true, false);
        if (lt == 70)
            ring(c, 8, 9.0,  FireworkEffect.Type.BURST, 28, new Color[]{Color.LIME, Color.GREEN, Color.YELLOW}, false, true);

        // ---------- Beat 8: rainbow circle (lt=100..122) ----------
        // 12 rockets, one every 2 ticks, stepping 30 degrees around the
        // player at radius 6 and cycling through a rainbow.
        if (lt >= 100 && lt <= 122 && lt % 2 == 0) {
            // n runs 0..11; 12 steps of 30 degrees close the full circle.
            int n = (lt - 100) / 2;
            double ang = Math.toRadians(n * 30);
            double r = 6.0;
            Color[] palette = {
                Color.RED, Color.ORANGE, Color.YELLOW, Color.LIME,
                Color.AQUA, Color.BLUE, Color.PURPLE, Color.FUCHSIA
            };
            // With 8 palette colours, rockets 8..11 repeat red to aqua. Detonation grows from 24
            // to 35 ticks, so later rockets burst higher.
            rocket(c.clone().add(Math.cos(ang) * r, 0, Math.sin(ang) * r),
                   FireworkEffect.Type.BALL_LARGE, 24 + n, new Color[]{ palette[n % palette.length] },
                   n % 3 == 0, n % 2 == 0);
        }

        // ---------- Beat 9: barrage (lt=150..170) ----------
        // 16 rockets at once in a wide circle, two rainbow colors each.
        // Launch sounds accent it for a second.
        if (lt >= 150 && lt <= 170 && lt % 5 == 0) {
            sound(p, Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 0.8f, 1f);
        }
        if (lt == 150) {
            Color[] rainbow = {
                Color.RED, Color.ORANGE, Color.YELLOW, Color.LIME,
                Color.AQUA, Color.BLUE, Color.PURPLE, Color.FUCHSIA, Color.WHITE
            };
            for (int i = 0; i < 16; i++) {
                // 16 steps of 22.5 degrees cover 360 degrees at radius 11.
                double a = Math.toRadians(i * 22.5);
                rocket(c.clone().add(Math.cos(a) * 11, 0, Math.sin(a) * 11),
                       i % 2 == 0 ? FireworkEffect.Type.BALL_LARGE : FireworkEffect.Type.STAR,
                       25, new Color[]{ rainbow[i % rainbow.length], rainbow[(i + 3) % rainbow.length] },
                       true, true);
            }
            // Also 4 gold bursts close by on the diagonals.
            for (int i = 0; i < 4; i++) {
                // Angles 45, 135, 225, 315: the diagonals at radius 3.
                double a = Math.toRadians(45 + i * 90);
                rocket(c.clone().add(Math.cos(a) * 3, 0, Math.sin(a) * 3),
                       FireworkEffect.Type.BALL_LARGE,
                       27, new Color[]{ Color.fromRGB(0xFFC21A), Color.YELLOW },
                       true, true);
            }
        }

        // ---------- Finale (lt=176) ----------
        if (lt == 176) {
            burst(p, Particle.TOTEM_OF_UNDYING, 160, 1.2);
            sound(p, Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST, 1f, 0.8f);
            sound(p, Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST_FAR, 1f, 1f);
            sound(p, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1.2f);
        }
        // Sparkles following the finale (lt=181..249).
        if (lt == 182)
            sound(p, Sound.ENTITY_FIREWORK_ROCKET_TWINKLE_FAR, 1f, 1f);
        if (lt > 180 && lt < 250 && lt % 4 == 0) {
            p.getWorld().spawnParticle(Particle.END_ROD, c.clone().add(0, 3.5, 0),
                4, 2.5, 1.5, 2.5, 0.01);
        }

        // ---------- Closing chime ----------
        if (lt == 220)
            sound(p, Sound.BLOCK_NOTE_BLOCK_CHIME, 0.8f, 1f);

        // ---------- Cleanup (safety net), only when no other celebration runs ----------
        if (lt == 260 && running.size() == 1) cleanup();
    }

    // ---- helpers ----------------------------------------------------

    private void sound(Player p, Sound s, float vol, float pitch) {
        if (volume <= 0) return;
        // Per-cue volume is scaled by the config percentage: 0.4 at volume 50 plays at 0.2.
        p.playSound(p.getLocation(), s, SoundCategory.MASTER, vol * volume / 100f, pitch);
        soundsPlayed++;
    }

    private void burst(Player p, Particle kind, int count, double spread) {
        p.getWorld().spawnParticle(kind, p.getLocation().add(0, 1.2, 0), count, spread, spread, spread, 0.6);
    }

    private void helix(Player p, int t) {
        Location c = p.getLocation();
        // Height climbs 0 to 3.2 blocks over 40 ticks, then drops back to the feet.
        double y = ((t % 40) / 40.0) * 3.2;
        for (int strand = 0; strand < 2; strand++) {
            // 18 degrees per tick; helix() is only called on even ticks, so each call advances 36
            // degrees. The second strand sits opposite at +180.
            double a = Math.toRadians(t * 18 + strand * 180);
            Location pos = c.clone().add(Math.cos(a) * 1.4, 0.1 + y, Math.sin(a) * 1.4);
            p.getWorld().spawnParticle(Particle.END_ROD, pos, 1, 0, 0, 0, 0);
        }
        // t is always even here, so sparks appear every 6 ticks.
        if (t % 6 == 0) {
            p.getWorld().spawnParticle(Particle.ELECTRIC_SPARK,
                c.clone().add(0, 1, 0), 6, 0.8, 0.8, 0.8, 0.05);
        }
    }

    private void ring(Location c, int count, double radius, FireworkEffect.Type type,
                      int power, Color[] primary, boolean twinkle, boolean trail) {
        // A random start angle in [0, pi) rotates each ring so successive rings don't line up.
        double offset = ThreadLocalRandom.current().nextDouble(0, Math.PI);
        for (int i = 0; i < count; i++) {
            double a = offset + (2 * Math.PI * i / count);
            // Detonation is staggered by 0..2 ticks; the 4-rocket ring at 22 bursts at 22, 23, 24,
            // 22.
            rocket(c.clone().add(Math.cos(a) * radius, 0, Math.sin(a) * radius),
                   type, power + (i % 3), primary, twinkle, trail);
        }
    }

    private void rocket(Location at, FireworkEffect.Type type, int power,
                        Color[] primary, boolean twinkle, boolean trail) {
        // Lift the spawn point (up to 8 blocks) until it and the block above are passable.
        Location clamped = at.clone();
        // Drop to the block's floor and lift 1.2, so the rocket starts just above the surface
        // whatever fraction of Y the player stood at.
        clamped.setY(Math.floor(clamped.getY()) + 1.2);
        // At most 8 lifts; if no free two-block gap is found by then, the rocket spawns where the
        // last lift left it.
        for (int k = 0; k < 8 && (!clamped.getBlock().isPassable() ||
                !clamped.clone().add(0, 1, 0).getBlock().isPassable()); k++) {
            clamped.add(0, 1, 0);
        }

        Color[] fade = { Color.WHITE };
        // The consumer configures the rocket before it is added to the world.
        Firework fw = clamped.getWorld().spawn(clamped, Firework.class, f -> {
            FireworkMeta meta = f.getFireworkMeta();
            meta.addEffect(FireworkEffect.builder()
                .with(type)
                .withColor(primary)
                .withFade(fade)
                .trail(trail)
                .flicker(twinkle)
                .build());
            meta.setPower(1);
            f.setFireworkMeta(meta);
            // The tag is what cleanup(), leftovers() and onFireworkHit() match on.
            f.addScoreboardTag(TAG);
            // Not saved with the chunk, so a rocket in an unloading chunk is not restored later.
            f.setPersistent(false);
            // setFireworkMeta recomputes flight time from the meta's power, so the explicit
            // detonation tick must be set after it. The power argument here is that tick count.
            f.setTicksToDetonate(power);
            f.setVelocity(new Vector(0, 0.55, 0));
        });
        rockets.add(fw);
        rocketsLaunched++;
    }

    // ---- tagged rockets deal no damage ------------------------------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFireworkHit(EntityDamageByEntityEvent e) {
        // Applies to anyone hit by a tagged rocket, not only the celebrating player.
        if (e.getDamager() instanceof Firework fw && fw.getScoreboardTags().contains(TAG)) {
            e.setCancelled(true);
        }
    }

    /** A player in a running celebration takes no damage of any kind. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        // Cancels every damage cause for as long as the player's task is registered in running.
        if (e.getEntity() instanceof Player p && celebrating(p)) {
            e.setCancelled(true);
        }
    }
}
