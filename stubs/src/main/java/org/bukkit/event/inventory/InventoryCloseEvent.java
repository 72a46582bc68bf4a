// Stand-in for the Paper API's InventoryCloseEvent: a view is closing; it is still open while
// handlers run.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public final class InventoryCloseEvent extends Event {
    private final InventoryView view;

    public InventoryCloseEvent(InventoryView view) {
        this.view = view;
    }

    public Player getPlayer() {
        return this.view.getPlayer();
    }

    public Inventory getInventory() {
        return this.view.getTopInventory();
    }
}
