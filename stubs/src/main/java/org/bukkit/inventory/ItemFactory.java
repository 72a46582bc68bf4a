// Stand-in for the Paper API's ItemFactory: empty metas, compared by content.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemFactory {
    public ItemMeta getItemMeta(Material material) {
        return material == Material.AIR ? null : new ItemMeta();
    }

    public boolean equals(ItemMeta first, ItemMeta second) {
        return Objects.equals(first, second);
    }
}
