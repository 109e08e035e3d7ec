/* Stand-in for the Paper API (not Paper): an item with its enchantments. */
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;

/**
 * Unlike Paper's, no amount or meta; only type and enchantments.
 */
public class ItemStack {
    private final Material type;
    private final Map<Enchantment, Integer> enchantments = new EnumMap<>(Enchantment.class);

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }

    public void addUnsafeEnchantment(Enchantment e, int level) { enchantments.put(e, level); }

    public int getEnchantmentLevel(Enchantment e) { return enchantments.getOrDefault(e, 0); }
}
