/* Stand-in for the Paper API (not Paper): typed values under namespaced keys, kept with the entity. */
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) { values.put(key, value); }

    public <T> T get(NamespacedKey key, PersistentDataType<T> type) { return type.cast(values.get(key)); }

    public <T> T getOrDefault(NamespacedKey key, PersistentDataType<T> type, T fallback) {
        T v = get(key, type);
        return v == null ? fallback : v;
    }

    public void remove(NamespacedKey key) { values.remove(key); }

    @Override
    public String toString() { return values.toString(); }
}
