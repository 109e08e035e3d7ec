/* Stand-in for the Paper API (not Paper). */
package org.bukkit;

public enum SoundCategory { MASTER, PLAYERS }
