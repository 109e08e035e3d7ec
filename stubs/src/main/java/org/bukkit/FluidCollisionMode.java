/* Stand-in for the Paper API (not Paper). */
package org.bukkit;

public enum FluidCollisionMode { NEVER, SOURCE_ONLY, ALWAYS }
