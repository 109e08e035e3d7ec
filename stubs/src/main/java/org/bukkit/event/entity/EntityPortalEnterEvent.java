/* Stand-in for the Paper API (not Paper): an entity stepped into a portal block. */
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityPortalEnterEvent extends Event {
    private final Entity entity;
    private final Location location;

    public EntityPortalEnterEvent(Entity entity, Location location) { this.entity = entity; this.location = location; }

    public Entity getEntity() { return entity; }
    public Location getLocation() { return location.clone(); }
}
