// Stand-in for the Paper API's InventoryDragEvent: the cursor stack is dragged over slots.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final ItemStack oldCursor;

    public InventoryDragEvent(InventoryView view, ItemStack oldCursor) {
        this.view = view;
        this.oldCursor = oldCursor;
    }

    public Player getWhoClicked() {
        return this.view.getPlayer();
    }

    public InventoryView getView() {
        return this.view;
    }

    public ItemStack getOldCursor() {
        // Hands out the stored stack itself, so changes reach it; Paper returns a copy.
        return this.oldCursor;
    }
}
