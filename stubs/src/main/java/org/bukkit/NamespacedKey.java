/* Stand-in for the Paper API (not Paper): a namespace:key name. */
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.java.JavaPlugin;

public final class NamespacedKey {
    private final String namespace, key;

    public NamespacedKey(String namespace, String key) { this.namespace = namespace; this.key = key; }

    public NamespacedKey(JavaPlugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key); }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    /** "ns:key" or a bare "key" in the minecraft namespace. */
    public static NamespacedKey fromString(String s) {
        int i = s.indexOf(':');
        return i < 0 ? minecraft(s) : new NamespacedKey(s.substring(0, i), s.substring(i + 1));
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }

    @Override
    public boolean equals(Object o) { return o instanceof NamespacedKey k && k.toString().equals(toString()); }

    @Override
    public int hashCode() { return toString().hashCode(); }

    @Override
    public String toString() { return namespace + ":" + key; }
}
