/* Stand-in for the Paper API (not Paper): where a dead player comes back. */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    private Location at;

    public PlayerRespawnEvent(Player player, Location at) { super(player); this.at = at; }

    public Location getRespawnLocation() { return at.clone(); }
    public void setRespawnLocation(Location at) { this.at = at.clone(); }
}
