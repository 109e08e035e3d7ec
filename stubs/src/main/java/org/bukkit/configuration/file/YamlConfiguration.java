/* Stand-in for the Paper API (not Paper): a flat YAML file read and written with snakeyaml. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {
    /**
     * Keys are taken whole, so a dotted path names one top-level key; Paper's YamlConfiguration
     * splits a path at dots into nested sections.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** An unreadable or missing file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        if (!file.isFile()) return c;
        try {
            if (new Yaml().load(Files.readString(file.toPath())) instanceof Map<?, ?> m)
                m.forEach((k, v) -> c.values.put(String.valueOf(k), v));
        } catch (IOException | RuntimeException e) {
            Bukkit.getServer().log("[SEVERE] Cannot load " + file + ": " + e);
        }
        return c;
    }

    public boolean getBoolean(String path, boolean fallback) {
        return values.get(path) instanceof Boolean b ? b : fallback;
    }

    public int getInt(String path, int fallback) {
        return values.get(path) instanceof Number n ? n.intValue() : fallback;
    }

    public void set(String path, Object value) { values.put(path, value); }

    public void save(File file) throws IOException {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(o).dump(values));
    }
}
