/* Stand-in for the Paper API (not Paper). */
package org.bukkit.event;

public interface Listener {}
