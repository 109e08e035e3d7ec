/* Stand-in for the Paper API (not Paper): objectives by name and the display slots. */
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

public class Scoreboard {
    final Map<String, Objective> objectives = new LinkedHashMap<>();
    final Map<DisplaySlot, Objective> slots = new EnumMap<>(DisplaySlot.class);

    public Objective getObjective(String name) { return objectives.get(name); }

    public Objective getObjective(DisplaySlot slot) { return slots.get(slot); }

    /**
     * Criteria is ignored here; in Paper it sets what the objective counts.
     */
    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Objective o = new Objective(this, name, displayName);
        objectives.put(name, o);
        return o;
    }
}
