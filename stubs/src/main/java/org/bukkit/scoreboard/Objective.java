/* Stand-in for the Paper API (not Paper): an objective with its scores. */
package org.bukkit.scoreboard;

import java.util.HashMap;
import java.util.Map;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

public class Objective {
    private final Scoreboard board;
    private final String name;
    private Component displayName;
    final Map<String, Integer> scores = new HashMap<>();

    Objective(Scoreboard board, String name, Component displayName) {
        this.board = board; this.name = name; this.displayName = displayName;
    }

    public String getName() { return name; }
    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    /**
     * Ignored here; Paper stores the format used to show this objective's scores.
     */
    public void numberFormat(NumberFormat format) {}

    public void setDisplaySlot(DisplaySlot slot) {
        board.slots.values().remove(this);
        if (slot != null) board.slots.put(slot, this);
    }

    public Score getScore(String entry) { return new Score(this, entry); }

    public void unregister() {
        board.objectives.remove(name);
        board.slots.values().remove(this);
    }
}
