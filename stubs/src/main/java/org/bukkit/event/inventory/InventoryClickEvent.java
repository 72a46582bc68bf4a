// Stand-in for the Paper API's InventoryClickEvent: a click on a raw slot of the open view.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private final boolean leftClick;
    private final boolean shiftClick;

    public InventoryClickEvent(InventoryView view, int rawSlot, boolean leftClick, boolean shiftClick) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.leftClick = leftClick;
        this.shiftClick = shiftClick;
    }

    public Player getWhoClicked() {
        return this.view.getPlayer();
    }

    public InventoryView getView() {
        return this.view;
    }

    public int getRawSlot() {
        return this.rawSlot;
    }

    public boolean isLeftClick() {
        return this.leftClick;
    }

    public boolean isShiftClick() {
        return this.shiftClick;
    }

    public ItemStack getCurrentItem() {
        // A raw slot outside the window is used as an index here, while Paper returns null for it.
        return this.view.getItem(this.rawSlot);
    }

    public ItemStack getCursor() {
        return this.view.getPlayer().getItemOnCursor();
    }
}
