/* Stand-in for the Paper API (not Paper): a projectile hit an entity or a block. */
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class ProjectileHitEvent extends Event {
    private final Entity projectile, hitEntity;
    private final Block hitBlock;

    public ProjectileHitEvent(Entity projectile, Entity hitEntity, Block hitBlock) {
        this.projectile = projectile; this.hitEntity = hitEntity; this.hitBlock = hitBlock;
    }

    public Entity getEntity() { return projectile; }
    public Entity getHitEntity() { return hitEntity; }
    public Block getHitBlock() { return hitBlock; }
}
