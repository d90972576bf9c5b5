// Stand-in for Bukkit's configuration section: nested maps read by dotted paths, falling back to the defaults
// of the root configuration where Bukkit does.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Configuration root;
    private final String path;

    protected ConfigurationSection() {
        this.root = (Configuration) this;
        this.path = "";
    }

    ConfigurationSection(Configuration root, String path) {
        this.root = root;
        this.path = path;
    }

    /** Copies a parsed YAML map in, turning nested maps into sections. */
    protected void load(Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> nested) {
                ConfigurationSection section = new ConfigurationSection(root, path.isEmpty() ? key : path + "." + key);
                section.load(nested);
                values.put(key, section);
            } else {
                values.put(key, entry.getValue());
            }
        }
    }

    /** The section's own keys; the plugin and the server ask for no deep ones. */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    /** The value at the path in this section only, or the fallback. */
    public Object get(String path, Object fallback) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = values.get(path);
            return value != null ? value : fallback;
        }
        Object child = values.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.get(path.substring(dot + 1), fallback) : fallback;
    }

    /** The value at the path, else the root's default for it. */
    public Object get(String path) {
        return get(path, root.defaultValue(this.path.isEmpty() ? path : this.path + "." + path));
    }

    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    public int getInt(String path) {
        return getInt(path, get(path) instanceof Number number ? number.intValue() : 0);
    }

    public int getInt(String path, int fallback) {
        return get(path, fallback) instanceof Number number ? number.intValue() : fallback;
    }

    public double getDouble(String path, double fallback) {
        return get(path, fallback) instanceof Number number ? number.doubleValue() : fallback;
    }

    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, get(path) instanceof Boolean value && value);
    }

    public boolean getBoolean(String path, boolean fallback) {
        return get(path, fallback) instanceof Boolean value ? value : fallback;
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public String getString(String path) {
        Object value = get(path);
        return value != null ? value.toString() : null;
    }

    public String getString(String path, String fallback) {
        Object value = get(path, fallback);
        return value != null ? value.toString() : fallback;
    }

    /** Strings and plain values of the list, as text; an empty list when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    strings.add(String.valueOf(item));
                }
            }
        }
        return strings;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }
}
