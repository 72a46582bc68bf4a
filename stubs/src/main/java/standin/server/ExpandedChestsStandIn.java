// Stand-in for the ExpandedChests plugin, which can't be had here: storages at block locations,
// each with a number of slots, offered to StorageWorkbench's bridge through the four public methods
// it calls by reflection. The box around a centre reaches north (-Z), south (+Z), east (+X),
// west (-X), up and down.
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class ExpandedChestsStandIn extends JavaPlugin {
    private final Map<String, Storage> storages = new LinkedHashMap<>();

    Inventory createStorage(Location location, int slots) {
        String id = idOf(location);
        Storage storage = new Storage(id, location.clone(), new Inventory(InventoryType.CHEST, slots, null, "Expanded chest", location.clone()));
        this.storages.put(id, storage);
        return storage.inventory();
    }

    Inventory storageAt(Location location) {
        Storage storage = this.storages.get(idOf(location));
        return storage == null ? null : storage.inventory();
    }

    private static String idOf(Location location) {
        return location.getWorld().getName() + ":" + location.getBlockX() + ":" + location.getBlockY() + ":" + location.getBlockZ();
    }

    public List<StorageSlot> findStorageSlots(Location center, int north, int south, int east, int west, int up, int down, boolean includeCustomItems) {
        List<StorageSlot> slots = new ArrayList<>();
        for (Storage storage : storagesNear(center, north, south, east, west, up, down)) {
            Inventory inventory = storage.inventory();
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (stack != null && (includeCustomItems || !stack.hasItemMeta())) {
                    slots.add(new StorageSlot(storage.id(), slot, stack.clone(), storage.location().clone(), inventory.getSize()));
                }
            }
        }
        return slots;
    }

    public List<Location> findStorageLocations(Location center, int north, int south, int east, int west, int up, int down) {
        List<Location> locations = new ArrayList<>();
        for (Storage storage : storagesNear(center, north, south, east, west, up, down)) {
            locations.add(storage.location().clone());
        }
        return locations;
    }

    /**
     * Takes amount out of the slot when its stack is similar to expected and holds enough; null,
     * with nothing changed, otherwise.
     */
    public ItemStack extractStorageStack(String storageId, int slot, ItemStack expected, int amount) {
        Storage storage = this.storages.get(storageId);
        if (storage == null || slot < 0 || slot >= storage.inventory().getSize()) {
            return null;
        }
        ItemStack current = storage.inventory().getItem(slot);
        if (current == null || !current.isSimilar(expected) || current.getAmount() < amount) {
            return null;
        }
        ItemStack taken = current.clone();
        taken.setAmount(amount);
        current.setAmount(current.getAmount() - amount);
        storage.inventory().setItem(slot, current);
        return taken;
    }

    /**
     * Adds the stack to the storages in the box and returns what did not fit.
     */
    public Map<Integer, ItemStack> addItemNear(Location center, int north, int south, int east, int west, int up, int down, ItemStack stack) {
        Map<Integer, ItemStack> leftovers = new HashMap<>(Map.of(0, stack.clone()));
        for (Storage storage : storagesNear(center, north, south, east, west, up, down)) {
            leftovers = storage.inventory().addItem(leftovers.get(0));
            if (leftovers.isEmpty()) {
                break;
            }
        }
        return leftovers;
    }

    private List<Storage> storagesNear(Location center, int north, int south, int east, int west, int up, int down) {
        List<Storage> near = new ArrayList<>();
        for (Storage storage : this.storages.values()) {
            Location location = storage.location();
            int dx = location.getBlockX() - center.getBlockX();
            int dy = location.getBlockY() - center.getBlockY();
            int dz = location.getBlockZ() - center.getBlockZ();
            if (location.getWorld() == center.getWorld() && dx >= -west && dx <= east && dy >= -down && dy <= up && dz >= -north && dz <= south) {
                near.add(storage);
            }
        }
        return near;
    }

    /**
     * One non-empty slot of a storage, read by the bridge through its accessors.
     */
    public record StorageSlot(String storageId, int slot, ItemStack stack, Location location, int capacitySlots) {
    }

    private record Storage(String id, Location location, Inventory inventory) {
    }
}
