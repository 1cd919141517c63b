// Stand-in for the Bukkit API: org.bukkit.configuration.MemorySection, a section of nested values
// addressed by dotted paths. A root may carry defaults, consulted by get(path) (and so by contains
// and the getters without a default argument).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;
    private final String name;
    private ConfigurationSection defaults;

    /** A root section. */
    protected MemorySection() {
        this.root = this;
        this.path = "";
        this.name = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.name = name;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    public void setDefaults(ConfigurationSection defaults) {
        root.defaults = defaults;
    }

    public ConfigurationSection getDefaults() {
        return root.defaults;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Keys of the defaults are never included here, while Bukkit adds them when the root's
        // copyDefaults option is on.
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection s) {
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String k : getKeys(deep)) values.put(k, get(k, null));
        return values;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        // Defaults never count here; Bukkit counts them when the root's copyDefaults option is on.
        return get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        Object v = get(path, null);
        if (v == null && root.defaults != null) {
            String full = this.path.isEmpty() ? path : this.path + "." + path;
            v = root.defaults.get(full, null);
        }
        return v;
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        // The separator is always '.' here; Bukkit takes it from the root's options, where '.' is
        // only the default.
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof MemorySection next)) return def;
            section = next;
        }
        Object v = section.map.get(parts[parts.length - 1]);
        return v != null ? v : def;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                if (value == null) return;
                next = new MemorySection(section, parts[i]);
                section.map.put(parts[i], next);
            }
            section = (MemorySection) next;
        }
        String key = parts[parts.length - 1];
        // A Map value becomes a nested section here; Bukkit's set stores the Map itself and
        // converts maps only in createSection(path, map).
        if (value == null) section.map.remove(key);
        else if (value instanceof Map<?, ?> m) section.createSection(key, m);
        else section.map.put(key, value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            ConfigurationSection parent = getConfigurationSection(path.substring(0, dot));
            if (parent == null) parent = createSection(path.substring(0, dot));
            return parent.createSection(path.substring(dot + 1));
        }
        MemorySection s = new MemorySection(this, path);
        map.put(path, s);
        return s;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection s = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) s.set(String.valueOf(e.getKey()), e.getValue());
        return s;
    }

    @Override
    public String getString(String path) {
        Object v = get(path);
        return v != null && !(v instanceof ConfigurationSection) ? v.toString() : null;
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path, def);
        return v != null && !(v instanceof ConfigurationSection) ? v.toString() : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        return get(path) instanceof Number n ? n.intValue() : 0;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean b && b;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public long getLong(String path) {
        return get(path) instanceof Number n ? n.longValue() : 0L;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return get(path) instanceof Number n ? n.doubleValue() : 0.0;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> l ? l : null;
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
            }
        }
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Number n) {
                    out.add(n.intValue());
                } else if (o instanceof String s) {
                    try {
                        // Strings are trimmed first here, so " 5" gives 5; Bukkit parses them
                        // untrimmed and skips such an entry.
                        out.add(Integer.valueOf(s.trim()));
                    } catch (NumberFormatException ignored) {
                    }
                } else if (o instanceof Character c) {
                    out.add((int) c);
                }
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** Nested plain maps and lists, for writing out as YAML. */
    protected Map<String, Object> toPlainMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof MemorySection s ? s.toPlainMap() : e.getValue());
        }
        return out;
    }

    @Override
    public String toString() {
        // Bukkit also names the root's class in this text.
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
