/* Stand-in for the Paper API (not Paper): an entity of the world; velocity is stored as set (no physics). */
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class Entity {
    private final UUID id;
    private Location loc;
    private Vector velocity = new Vector();
    private final Set<String> tags = new HashSet<>();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private boolean removed;
    protected boolean onGround;
    protected float fallDistance;
    protected int fireTicks;

    public Entity(Location at, UUID id) { this.loc = at.clone(); this.id = id; }

    public UUID getUniqueId() { return id; }
    public String getName() { return getClass().getSimpleName(); }
    public World getWorld() { return loc.getWorld(); }
    public Location getLocation() { return loc.clone(); }
    public double getX() { return loc.getX(); }
    public double getY() { return loc.getY(); }
    public double getZ() { return loc.getZ(); }

    public boolean teleport(Location to) {
        loc = to.clone();
        return true;
    }

    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); }

    /** The live set of tags. */
    public Set<String> getScoreboardTags() { return tags; }
    public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    public boolean removeScoreboardTag(String tag) { return tags.remove(tag); }

    public PersistentDataContainer getPersistentDataContainer() { return data; }
    /**
     * Ignored, unlike Paper, where this decides whether the entity is saved with its chunk.
     */
    public void setPersistent(boolean persistent) {}

    public boolean isValid() { return !removed; }

    public void remove() {
        removed = true;
        getWorld().removeEntity(this);
    }

    public boolean isOnGround() { return onGround; }
    public float getFallDistance() { return fallDistance; }
    public void setFallDistance(float d) { fallDistance = d; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int t) { fireTicks = t; }
    /**
     * Visual fire, freeze ticks and vehicles are not modelled: these setters do nothing and the
     * entity is never in a vehicle, unlike Paper.
     */
    public void setVisualFire(boolean fire) {}
    public void setFreezeTicks(int t) {}
    public boolean isInsideVehicle() { return false; }
    public boolean leaveVehicle() { return false; }

    /**
     * One 0.5 by 0.5 box for every entity type that does not override it, where Paper sizes the
     * box by the type.
     */
    public BoundingBox getBoundingBox() {
        return new BoundingBox(getX() - 0.25, getY(), getZ() - 0.25, getX() + 0.25, getY() + 0.5, getZ() + 0.25);
    }

    /** One server tick of this entity. */
    public void tick() {}
}
