/* Stand-in for the Paper API (not Paper): what an objective counts. */
package org.bukkit.scoreboard;

public final class Criteria {
    public static final Criteria DUMMY = new Criteria();

    private Criteria() {}
}
