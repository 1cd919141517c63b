// Stand-in for the Bukkit API: org.bukkit.persistence.PersistentDataContainer, a value-compared map
// owned by an ItemMeta.
package org.bukkit.persistence;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import org.bukkit.NamespacedKey;

public class PersistentDataContainer implements Serializable {
    private static final long serialVersionUID = 1L;
    private final TreeMap<String, Object> values = new TreeMap<>();

    /**
     * This stub ignores the type and stores the value as given, copying byte arrays. Bukkit
     * converts the value through the type and rejects a null key, type or value with
     * IllegalArgumentException. Here a null value is stored, so has(key) turns true while get
     * gives null.
     */
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key.toString(), value instanceof byte[] b ? b.clone() : value);
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key.toString());
        return v != null && type.getComplexType().isInstance(v);
    }

    public boolean has(NamespacedKey key) {
        return values.containsKey(key.toString());
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key.toString());
        if (v == null || !type.getComplexType().isInstance(v)) return null;
        return type.getComplexType().cast(v instanceof byte[] b ? b.clone() : v);
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C def) {
        C v = get(key, type);
        return v != null ? v : def;
    }

    public void remove(NamespacedKey key) {
        values.remove(key.toString());
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    PersistentDataContainer copy() {
        PersistentDataContainer c = new PersistentDataContainer();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            c.values.put(e.getKey(), e.getValue() instanceof byte[] b ? b.clone() : e.getValue());
        }
        return c;
    }

    /** Stand-in helper: a deep copy (used by ItemMeta.clone). */
    public static PersistentDataContainer copyOf(PersistentDataContainer c) {
        return c.copy();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PersistentDataContainer other) || !other.values.keySet().equals(values.keySet())) return false;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object a = e.getValue();
            Object b = other.values.get(e.getKey());
            if (a instanceof byte[] x && b instanceof byte[] y ? !Arrays.equals(x, y) : !Objects.equals(a, b)) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return values.keySet().hashCode();
    }
}
