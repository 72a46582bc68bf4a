// Stand-in for the Paper API's PersistentDataContainer: values stored under namespaced keys.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        // A value of another type gives null here; Paper throws.
        return type.cast(this.values.get(key));
    }

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        // Null is stored; Paper rejects a null value.
        this.values.put(key, value);
    }

    public void remove(NamespacedKey key) {
        this.values.remove(key);
    }

    public boolean isEmpty() {
        return this.values.isEmpty();
    }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(this.values);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PersistentDataContainer && ((PersistentDataContainer) other).values.equals(this.values);
    }

    @Override
    public int hashCode() {
        return this.values.hashCode();
    }

    @Override
    public String toString() {
        return this.values.keySet().toString();
    }
}
