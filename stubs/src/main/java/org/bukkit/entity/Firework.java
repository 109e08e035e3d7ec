/* Stand-in for the Paper API (not Paper): a rocket that flies by its velocity and is removed when its
 * ticks to detonate run out; it hurts nobody. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.util.Vector;

public class Firework extends Entity {
    private FireworkMeta meta = new FireworkMeta();
    private int ticksToDetonate = 10;

    public Firework(Location at) { super(at, UUID.randomUUID()); }

    public FireworkMeta getFireworkMeta() { return meta; }

    /** Sets the meta; the flight time follows from its power. */
    public void setFireworkMeta(FireworkMeta meta) {
        this.meta = meta;
        ticksToDetonate = 10 * (1 + meta.getPower()) + 5;
    }

    public void setTicksToDetonate(int ticks) { ticksToDetonate = ticks; }

    @Override
    public void tick() {
        Vector v = getVelocity();
        teleport(getLocation().add(v.getX(), v.getY(), v.getZ()));
        if (--ticksToDetonate <= 0) remove();
    }
}
