// Stand-in for the Paper API's ItemMeta: display name, lore and persistent data, compared by value.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.persistence.PersistentDataContainer;

/**
 * A class with a public constructor here, while Paper's ItemMeta is an interface whose instances
 * come from the item factory.
 */
public final class ItemMeta {
    private String displayName;
    private List<String> lore;
    private final PersistentDataContainer container;

    public ItemMeta() {
        this(null, null, new PersistentDataContainer());
    }

    private ItemMeta(String displayName, List<String> lore, PersistentDataContainer container) {
        this.displayName = displayName;
        this.lore = lore;
        this.container = container;
    }

    public boolean hasDisplayName() {
        return this.displayName != null;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean hasLore() {
        return this.lore != null;
    }

    public List<String> getLore() {
        return this.lore == null ? null : new ArrayList<>(this.lore);
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return this.container;
    }

    @Override
    public ItemMeta clone() {
        return new ItemMeta(this.displayName, getLore(), this.container.copy());
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ItemMeta)) {
            return false;
        }
        ItemMeta meta = (ItemMeta) other;
        return Objects.equals(this.displayName, meta.displayName) && Objects.equals(this.lore, meta.lore) && this.container.equals(meta.container);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.displayName, this.lore, this.container);
    }

    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        if (this.displayName != null) {
            parts.add("\"" + this.displayName + "\"");
        }
        if (this.lore != null) {
            parts.add("lore=" + this.lore);
        }
        if (!this.container.isEmpty()) {
            parts.add("data=" + this.container);
        }
        return String.join(" ", parts);
    }
}
