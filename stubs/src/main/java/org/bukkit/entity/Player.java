/* Stand-in for the Paper API (not Paper): a player, box 0.6 x 1.8 with eyes at 1.62, and what its
 * client shows (titles, action bar, boss bars, pack status, sounds and particles). */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;

public class Player extends Entity implements CommandSender {
    private final String name;
    private boolean online, dead;
    private GameMode mode = GameMode.SURVIVAL;
    private double health = 20, absorption;
    private int food = 20, air = 300;
    private Location respawn;
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private String title = "", subtitle = "", actionBar = "", pack = "none";
    private long titleUntil, actionBarUntil;
    private final List<BossBar> bossBars = new ArrayList<>();
    private int sounds, particles;

    public Player(String name, Location at) {
        super(at, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        for (Attribute a : Attribute.values()) attributes.put(a, new AttributeInstance(a.base()));
    }

    @Override
    public String getName() { return name; }

    @Override
    public void sendMessage(String message) { Bukkit.getServer().log("(to " + name + ") " + message); }

    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean isDead() { return dead; }
    public void setDead(boolean dead) { this.dead = dead; }
    public GameMode getGameMode() { return mode; }
    public void setGameMode(GameMode mode) { this.mode = mode; }
    public AttributeInstance getAttribute(Attribute a) { return attributes.get(a); }

    public Location getRespawnLocation() { return respawn == null ? null : respawn.clone(); }
    /**
     * The force flag is ignored and the point is always kept; Paper with force false keeps it only
     * where a bed or respawn anchor is.
     */
    public void setRespawnLocation(Location at, boolean force) { respawn = at == null ? null : at.clone(); }

    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

    @Override
    public BoundingBox getBoundingBox() {
        return new BoundingBox(getX() - 0.3, getY(), getZ() - 0.3, getX() + 0.3, getY() + 1.8, getZ() + 0.3);
    }

    @Override
    public boolean teleport(Location to) {
        super.teleport(to);
        onGround = standing();
        return true;
    }

    /** The move of the client: on ground when the feet stand on the top of a collision box. */
    public void moveTo(Location to) {
        fallDistance = standing() ? 0 : fallDistance + (float) Math.max(0, getY() - to.getY());
        teleport(to);
        if (onGround) fallDistance = 0;
    }

    private boolean standing() {
        BoundingBox feet = getBoundingBox();
        for (int x = (int) Math.floor(feet.getMinX()); x <= (int) Math.floor(feet.getMaxX()); x++)
            for (int z = (int) Math.floor(feet.getMinZ()); z <= (int) Math.floor(feet.getMaxZ()); z++)
                for (int y = (int) Math.floor(getY() - 1e-6) - 1; y <= (int) Math.floor(getY() - 1e-6); y++)
                    for (BoundingBox b : getWorld().getBlockAt(x, y, z).getCollisionShape().getBoundingBoxes())
                        if (Math.abs(y + b.getMaxY() - getY()) < 1e-6 && x + b.getMinX() < feet.getMaxX()
                                && x + b.getMaxX() > feet.getMinX() && z + b.getMinZ() < feet.getMaxZ()
                                && z + b.getMaxZ() > feet.getMinZ()) return true;
        return false;
    }

    public boolean isInLava() { return touches(Material.LAVA); }

    /** Does the player's box meet a block of this type? */
    public boolean touches(Material type) {
        BoundingBox b = getBoundingBox().expand(-1e-3);
        for (int x = (int) Math.floor(b.getMinX()); x <= (int) Math.floor(b.getMaxX()); x++)
            for (int y = (int) Math.floor(b.getMinY()); y <= (int) Math.floor(b.getMaxY()); y++)
                for (int z = (int) Math.floor(b.getMinZ()); z <= (int) Math.floor(b.getMaxZ()); z++)
                    if (getWorld().getBlockAt(x, y, z).getType() == type) return true;
        return false;
    }

    /**
     * The player never glides, and the glide and flight setters do nothing, unlike Paper, which
     * keeps both states.
     */
    public boolean isGliding() { return false; }
    public void setGliding(boolean gliding) {}
    public void setFlying(boolean flying) {}

    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    public void addPotionEffect(PotionEffect e) { effects.put(e.getType(), e); }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }

    public double getHealth() { return health; }

    public void setHealth(double health) {
        if (health < 0 || health > getAttribute(Attribute.MAX_HEALTH).getValue())
            throw new IllegalArgumentException("Health must be between 0 and the max health, not " + health);
        this.health = health;
    }

    public double getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(double amount) { absorption = amount; }
    public int getFoodLevel() { return food; }
    public void setFoodLevel(int food) { this.food = food; }
    /**
     * Saturation, exhaustion, no-damage ticks and the hurt animation are dropped here, where Paper
     * applies each to the player.
     */
    public void setSaturation(float saturation) {}
    public void setExhaustion(float exhaustion) {}
    public int getRemainingAir() { return air; }
    public void setRemainingAir(int air) { this.air = air; }
    /**
     * Always 300, where Paper lets the maximum air differ per player.
     */
    public int getMaximumAir() { return 300; }
    public void setNoDamageTicks(int ticks) {}
    public void playHurtAnimation(float yaw) {}

    public void playSound(Location at, Sound sound, SoundCategory category, float volume, float pitch) { heard(1); }

    /**
     * The data and force flag are ignored, where Paper draws the particles and force widens who
     * sees them.
     */
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy,
                                  double dz, double extra, T data, boolean force) { saw(count); }

    public void heard(int n) { sounds += n; }
    public void saw(int n) { particles += n; }

    public void sendActionBar(Component message) {
        actionBar = Server.plain(message);
        actionBarUntil = Bukkit.getServer().currentTick() + 60;
    }

    public void showTitle(Title t) {
        Title.Times times = t.times();
        long ms = times == null ? 5000 : times.fadeIn().plus(times.stay()).plus(times.fadeOut()).toMillis();
        title = Server.plain(t.title());
        subtitle = Server.plain(t.subtitle());
        titleUntil = Bukkit.getServer().currentTick() + ms / 50;
    }

    public void showBossBar(BossBar bar) { if (!bossBars.contains(bar)) bossBars.add(bar); }
    public void hideBossBar(BossBar bar) { bossBars.remove(bar); }

    /** The stand-in client answers the offer on a later tick. */
    public void setResourcePack(UUID id, String url, byte[] sha1, Component prompt, boolean force) {
        Bukkit.getServer().offerPack(this, url, sha1);
    }

    public void setPackStatus(String status) { pack = status; }

    /** Joining anew: the client starts with no bars, no pack and nothing on screen. */
    public void reconnect() {
        online = true;
        bossBars.clear();
        pack = "none";
        titleUntil = actionBarUntil = 0;
    }

    @Override
    public void tick() {
        effects.replaceAll((t, e) -> new PotionEffect(t, e.getDuration() - 1));
        effects.values().removeIf(e -> e.getDuration() <= 0);
    }

    /** What the player sees now; the sound and particle counts start again from 0. */
    public String screen() {
        long now = Bukkit.getServer().currentTick();
        boolean titled = now < titleUntil, barred = now < actionBarUntil;
        String s = "SCREEN " + name + " title=\"" + (titled ? title : "") + "\" subtitle=\"" + (titled ? subtitle : "")
                + "\" actionbar=\"" + (barred ? actionBar : "") + "\" bossbars="
                + bossBars.stream().map(b -> "\"" + Server.plain(b.name()) + "\"").toList()
                + " sidebar=\"" + Bukkit.getServer().sidebarTitle() + "\" pack=" + pack
                + " sounds=" + sounds + " particles=" + particles;
        sounds = particles = 0;
        return s;
    }

    /** The answer of "data get entity". */
    public String describe() {
        Location l = getLocation();
        StringBuilder a = new StringBuilder();
        attributes.forEach((k, v) -> {
            a.append(a.length() == 0 ? "" : ",").append(k.name().toLowerCase(Locale.ROOT)).append('=')
                    .append(String.format(Locale.ROOT, "%.3f", v.getValue()));
            v.getModifiers().forEach(m -> a.append('{').append(m.getKey()).append('=').append(m.getAmount()).append('}'));
        });
        return String.format(Locale.ROOT, "%s has the following entity data: pos=%.3f,%.3f,%.3f rot=%.1f,%.1f motion=%s"
                        + " health=%.1f absorption=%.1f food=%d fire=%d fall=%.1f onground=%d mode=%s dead=%d tags=%s"
                        + " effects=%s attributes=[%s] respawn=%s",
                name, l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch(), getVelocity(), health, absorption, food,
                fireTicks, fallDistance, onGround ? 1 : 0, mode.name().toLowerCase(Locale.ROOT), dead ? 1 : 0,
                getScoreboardTags().stream().sorted().toList(),
                effects.values().stream().map(e -> e.getType().name().toLowerCase(Locale.ROOT) + ":" + e.getDuration()).toList(),
                a, respawn == null ? "none" : String.format(Locale.ROOT, "%.2f,%.2f,%.2f", respawn.getX(), respawn.getY(), respawn.getZ()));
    }
}
