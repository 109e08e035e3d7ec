/* Stand-in for the Paper API (not Paper): who runs a command and reads its answer. */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();
}
