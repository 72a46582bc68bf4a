// Stand-in for the Paper API's InventoryOpenEvent: a view is about to open.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Cancellable view-opening event; getPlayer gives Player, where Paper's gives HumanEntity.
 */
public final class InventoryOpenEvent extends Event implements Cancellable {
    private final InventoryView view;

    public InventoryOpenEvent(InventoryView view) {
        this.view = view;
    }

    public InventoryView getView() {
        return this.view;
    }

    public Player getPlayer() {
        return this.view.getPlayer();
    }

    public Inventory getInventory() {
        return this.view.getTopInventory();
    }
}
