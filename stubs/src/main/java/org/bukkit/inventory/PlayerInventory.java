// Stand-in for the Paper API's PlayerInventory: 36 storage slots (0-8 the hotbar, 9-35 the main
// rows), then 4 armour slots and the off-hand.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public final class PlayerInventory extends Inventory {
    private static final int STORAGE_SLOTS = 36;

    public PlayerInventory(InventoryHolder holder) {
        super(InventoryType.PLAYER, STORAGE_SLOTS + 5, holder, "Inventory", null);
    }

    public ItemStack[] getStorageContents() {
        ItemStack[] storage = new ItemStack[STORAGE_SLOTS];
        for (int slot = 0; slot < STORAGE_SLOTS; slot++) {
            ItemStack stack = getItem(slot);
            storage[slot] = stack == null ? null : stack.clone();
        }
        return storage;
    }

    @Override
    protected int addableSlots() {
        return STORAGE_SLOTS;
    }
}
