// Stand-in for the Paper API's PersistentDataType: the Java type a stored value has.
package org.bukkit.persistence;

public final class PersistentDataType<T> {
    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);

    private final Class<T> type;

    private PersistentDataType(Class<T> type) {
        this.type = type;
    }

    T cast(Object value) {
        return this.type.isInstance(value) ? this.type.cast(value) : null;
    }
}
