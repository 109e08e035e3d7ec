/* Stand-in for the Paper API (not Paper): an attribute of one player: base value plus add_value modifiers. */
package org.bukkit.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AttributeInstance {
    private final double base;
    private final List<AttributeModifier> modifiers = new ArrayList<>();

    public AttributeInstance(double base) { this.base = base; }

    public double getValue() { return base + modifiers.stream().mapToDouble(AttributeModifier::getAmount).sum(); }

    public Collection<AttributeModifier> getModifiers() { return new ArrayList<>(modifiers); }

    /** A modifier replaces one with the same key. */
    public void addModifier(AttributeModifier m) {
        modifiers.removeIf(o -> o.getKey().equals(m.getKey()));
        modifiers.add(m);
    }

    public void removeModifier(AttributeModifier m) { modifiers.remove(m); }
}
