// Stand-in for the Paper API's Inventory: numbered slots, a holder, a title and, for blocks, a
// location. getItem hands out the stack that lies in the slot; setItem stores a copy.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

/**
 * A concrete class that plugins can construct directly, while Paper's Inventory is an interface
 * whose instances come from the server.
 */
public class Inventory {
    private final InventoryType type;
    private final ItemStack[] contents;
    private final InventoryHolder holder;
    private final String title;
    private final Location location;

    public Inventory(InventoryType type, int size, InventoryHolder holder, String title, Location location) {
        this.type = type;
        this.contents = new ItemStack[size];
        this.holder = holder;
        this.title = title;
        this.location = location;
    }

    public InventoryType getType() {
        return this.type;
    }

    public InventoryHolder getHolder() {
        return this.holder;
    }

    public String getTitle() {
        return this.title;
    }

    public int getSize() {
        return this.contents.length;
    }

    public Location getLocation() {
        return this.location == null ? null : this.location.clone();
    }

    public ItemStack getItem(int slot) {
        return this.contents[slot];
    }

    public void setItem(int slot, ItemStack item) {
        boolean empty = item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
        this.contents[slot] = empty ? null : item.clone();
    }

    public void clear() {
        Arrays.fill(this.contents, null);
    }

    /**
     * Tops up similar stacks first, then fills empty slots. Returns what did not fit, keyed by the
     * argument's index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            // A null item fails here with a NullPointerException on getAmount, where Paper rejects
            // it with an IllegalArgumentException.
            int remaining = item.getAmount();
            for (int slot = 0; slot < addableSlots() && remaining > 0; slot++) {
                ItemStack current = this.contents[slot];
                if (current != null && current.isSimilar(item)) {
                    int moved = Math.min(remaining, current.getMaxStackSize() - current.getAmount());
                    if (moved > 0) {
                        current.setAmount(current.getAmount() + moved);
                        remaining -= moved;
                    }
                }
            }
            for (int slot = 0; slot < addableSlots() && remaining > 0; slot++) {
                if (this.contents[slot] == null) {
                    int moved = Math.min(remaining, item.getMaxStackSize());
                    ItemStack placed = item.clone();
                    placed.setAmount(moved);
                    this.contents[slot] = placed;
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                ItemStack leftover = item.clone();
                leftover.setAmount(remaining);
                leftovers.put(index, leftover);
            }
        }
        return leftovers;
    }

    /**
     * The slots that addItem may fill.
     */
    protected int addableSlots() {
        return this.contents.length;
    }
}
