// Stand-in for the Paper API's InventoryView: what a player has open, a top inventory over the
// player's own. Raw slots count the top inventory first, then the player's 36 storage slots.
package org.bukkit.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

public final class InventoryView {
    private final Inventory top;
    private final Player player;

    public InventoryView(Inventory top, Player player) {
        this.top = top;
        this.player = player;
    }

    public InventoryType getType() {
        return this.top.getType();
    }

    public Inventory getTopInventory() {
        return this.top;
    }

    public Inventory getBottomInventory() {
        return this.player.getInventory();
    }

    public Player getPlayer() {
        return this.player;
    }

    public ItemStack getItem(int rawSlot) {
        return rawSlot < this.top.getSize() ? this.top.getItem(rawSlot) : getBottomInventory().getItem(rawSlot - this.top.getSize());
    }

    public void setItem(int rawSlot, ItemStack item) {
        if (rawSlot < this.top.getSize()) {
            this.top.setItem(rawSlot, item);
        } else {
            getBottomInventory().setItem(rawSlot - this.top.getSize(), item);
        }
    }
}
