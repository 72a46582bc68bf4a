// Stand-in for the Paper API's Chest: one chest block and its own 27-slot inventory.
package org.bukkit.block;

import org.bukkit.World;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public final class Chest extends BlockState {
    private final Inventory inventory;

    public Chest(World world, int x, int y, int z) {
        super(world, x, y, z);
        this.inventory = new Inventory(InventoryType.CHEST, 27, null, "Chest", getLocation());
    }

    public Inventory getBlockInventory() {
        return this.inventory;
    }
}
