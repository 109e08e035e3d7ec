/* Stand-in for the Paper API (not Paper): how a sidebar shows its numbers. */
package io.papermc.paper.scoreboard.numbers;

public interface NumberFormat {
    NumberFormat BLANK = new NumberFormat() {};

    static NumberFormat blank() { return BLANK; }
}
