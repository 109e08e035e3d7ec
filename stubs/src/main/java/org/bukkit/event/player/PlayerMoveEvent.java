/* Stand-in for the Paper API (not Paper): the client moves the player from one place to another. */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerMoveEvent extends PlayerEvent {
    private final Location from, to;

    public PlayerMoveEvent(Player player, Location from, Location to) { super(player); this.from = from; this.to = to; }

    public Location getFrom() { return from.clone(); }
    public Location getTo() { return to.clone(); }
}
