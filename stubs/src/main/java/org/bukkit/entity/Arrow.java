/* Stand-in for the Paper API (not Paper): an arrow that moves by its velocity each tick and stops at
 * the first player box or solid block on the way, where the server raises the hit. */
package org.bukkit.entity;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.util.Vector;

public class Arrow extends AbstractArrow {
    private boolean stuck;

    public Arrow(Location at) { super(at); }

    @Override
    public void tick() {
        Vector v = getVelocity();
        if (stuck || v.lengthSquared() == 0) return;
        Location from = getLocation();
        int steps = Math.max(1, (int) Math.ceil(v.length() / 0.1));
        List<Player> players = getWorld().getPlayers();
        for (int i = 1; i <= steps; i++) {
            Location at = from.clone().add(v.getX() * i / steps, v.getY() * i / steps, v.getZ() * i / steps);
            Player victim = players.stream().filter(p -> !p.isDead()
                    && p.getBoundingBox().contains(at.getX(), at.getY(), at.getZ())).findFirst().orElse(null);
            if (victim != null || getWorld().solidAt(at.getX(), at.getY(), at.getZ())) {
                teleport(at);
                stuck = true;
                setVelocity(new Vector());
                Bukkit.getServer().projectileHit(this, victim, victim == null ? at.getBlock() : null);
                return;
            }
        }
        teleport(from.add(v.getX(), v.getY(), v.getZ()));
        if (getY() < getWorld().getMinHeight() - 64) remove();
    }
}
