/* Stand-in for the Paper API (not Paper): an add_value modifier of an attribute. */
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;

public class AttributeModifier {
    private final NamespacedKey key;
    private final double amount;

    public AttributeModifier(NamespacedKey key, double amount) { this.key = key; this.amount = amount; }

    public NamespacedKey getKey() { return key; }
    public double getAmount() { return amount; }
}
