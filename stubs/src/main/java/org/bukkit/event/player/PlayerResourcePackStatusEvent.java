/* Stand-in for the Paper API (not Paper): the client's answer to a resource pack offer. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerResourcePackStatusEvent extends PlayerEvent {
    public enum Status {
        SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED, DOWNLOADED, INVALID_URL, FAILED_RELOAD, DISCARDED
    }

    private final Status status;

    public PlayerResourcePackStatusEvent(Player player, Status status) { super(player); this.status = status; }

    public Status getStatus() { return status; }
}
