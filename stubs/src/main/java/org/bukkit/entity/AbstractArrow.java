/* Stand-in for the Paper API (not Paper): an arrow's settings. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class AbstractArrow extends Entity {
    public enum PickupStatus { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    private double damage = 2;
    private ItemStack weapon;

    public AbstractArrow(Location at) { super(at, UUID.randomUUID()); }

    /**
     * Pickup status here and the critical flag below are not kept, unlike Paper, which stores
     * both.
     */
    public void setPickupStatus(PickupStatus status) {}
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
    public void setCritical(boolean critical) {}
    public ItemStack getWeapon() { return weapon; }
    public void setWeapon(ItemStack weapon) { this.weapon = weapon; }
}
