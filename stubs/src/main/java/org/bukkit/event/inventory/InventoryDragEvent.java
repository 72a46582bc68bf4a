// Stand-in for the Paper API's InventoryDragEvent: the cursor stack spread over raw slots.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final ItemStack oldCursor;
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, Set<Integer> rawSlots) {
        this.view = view;
        this.oldCursor = oldCursor;
        this.rawSlots = Set.copyOf(rawSlots);
    }

    public Player getWhoClicked() {
        return this.view.getPlayer();
    }

    public InventoryView getView() {
        return this.view;
    }

    public ItemStack getOldCursor() {
        return this.oldCursor;
    }

    public Set<Integer> getRawSlots() {
        return this.rawSlots;
    }
}
