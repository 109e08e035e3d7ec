/* Stand-in for the Paper API (not Paper). */
package org.bukkit.enchantments;

public enum Enchantment { PUNCH, POWER }
