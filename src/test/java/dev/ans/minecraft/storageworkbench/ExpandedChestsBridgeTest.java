/*
 * Tests the ExpandedChests integration. Storages found through that plugin feed the storage menu
 * and the recipe-book fill, take back remainders and returns, and stop counting while the plugin
 * is disabled. The last test swaps in FailingExpandedChests, whose scripted extraction failures
 * show that a craft pulling from several slots puts back everything it already took. Assertions
 * read the "show" listing of the storage, the player inventory and the menu buttons.
 */
package dev.ans.minecraft.storageworkbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.ExpandedChestsStandIn;
import standin.server.StandInServer;

class ExpandedChestsBridgeTest {
    @TempDir
    Path root;

    @Test
    void expandedStorageFeedsTheMenuAndTheRecipeBookAndTakesReturns() throws Exception {
        Harness harness = new Harness(this.root);
        // Removing the vanilla chest leaves the expanded storage at 4 64 1 as the only source: 3
        // logs and 2 planks give the planks and stick recipes.
        harness.run("place 3 64 0 AIR", "expanded 4 64 1 9", "put 4 64 1 OAK_LOG 3", "put 4 64 1 OAK_PLANKS 2", "sneak on", "use 2 64 0");
        assertEquals(List.of("OAK_PLANKS x4", "STICK x4"), harness.menuRecipes());
        // The first highlight particle is one block above the expanded storage.
        assertTrue(harness.ticks(1).get(0).startsWith("particle DUST at 4 65 1"));

        // The stick craft uses both planks, so only the logs are left in the storage.
        harness.run("click 1");
        assertEquals(4, Harness.count(harness.player().getInventory(), Material.STICK));
        assertEquals(List.of("storage at 4 64 1:", "  0: OAK_LOG x3"), harness.run("show 4 64 1"));

        // Without sneaking, the table takes the recipe-book path, and the two new planks are
        // borrowed from the expanded storage.
        harness.run("close", "sneak off", "put 4 64 1 OAK_PLANKS 2", "use 2 64 0");
        // The recipe line is the second output; the first is the inventory sent to Steve.
        assertEquals("recipe minecraft:stick: cancelled", harness.run("recipe stick").get(1));
        // While the session is open, the borrowed planks are out of the storage.
        assertEquals(List.of("storage at 4 64 1:", "  0: OAK_LOG x3"), harness.run("show 4 64 1"));
        harness.run("close");
        // Closing returns the planks to the storage in a new slot.
        assertEquals(List.of("storage at 4 64 1:", "  0: OAK_LOG x3", "  1: OAK_PLANKS x2"), harness.run("show 4 64 1"));
    }

    @Test
    void customItemsComeFromTheBridgeOnlyWhereAllowed() throws Exception {
        Harness harness = new Harness(this.root);
        // Planks named "Fancy" carry custom meta.
        harness.run("place 3 64 0 AIR", "expanded 4 64 1 9", "put 4 64 1 OAK_PLANKS 2 Fancy", "use 2 64 0");
        // The recipe-book fill does not borrow the named planks, so the vanilla fill goes ahead.
        assertEquals(List.of("recipe minecraft:stick: not cancelled"), harness.run("recipe stick"));

        harness.run("close", "sneak on", "use 2 64 0");
        // The storage menu does craft from the named planks, listing sticks.
        assertEquals(List.of("STICK x4"), harness.menuRecipes());
    }

    @Test
    void withoutTheBridgeOnlyVanillaChestsCountUntilItIsEnabledAgain() throws Exception {
        Harness harness = new Harness(this.root);
        StandInServer server = harness.console.server();
        JavaPlugin expandedChests = (JavaPlugin) server.getPluginManager().getPlugin("ExpandedChests");
        // The bridge plugin is disabled before anything is scanned.
        server.disablePlugin(expandedChests);
        harness.run("expanded 4 64 1 9", "put 4 64 1 OAK_LOG 3", "put 3 64 0 WHEAT 3", "perm storageworkbench.admin on", "sneak on", "use 2 64 0");

        // Only the wheat in the vanilla chest counts; the expanded logs add no planks recipe.
        assertEquals(List.of("BREAD x1"), harness.menuRecipes());
        assertEquals("[Steve] ExpandedChests integration: false", harness.run("/storageworkbench status").get(3));
        // Re-enabling the plugin without restarting StorageWorkbench flips the status line back,
        // so status reads the plugin's state each time it runs.
        expandedChests.setEnabled(true);
        assertEquals("[Steve] ExpandedChests integration: true", harness.run("/storageworkbench status").get(3));
    }

    @Test
    void aFailingExtractionIsRolledBack() throws Exception {
        Harness harness = new Harness(this.root);
        StandInServer server = harness.console.server();
        server.disablePlugin((JavaPlugin) server.getPluginManager().getPlugin("ExpandedChests"));
        // The failing plugin is registered under the same name, so StorageWorkbench bridges to it
        // instead.
        FailingExpandedChests failing = server.enablePlugin(new FailingExpandedChests(), new PluginDescriptionFile("ExpandedChests", "1.0.0", "failing"));
        failing.location = new Location(server.getWorld(), 4, 64, 1);
        // With the vanilla chest gone, every plank comes from the failing storage.
        harness.run("place 3 64 0 AIR", "sneak on", "use 2 64 0");
        String unavailable = "[Steve] That recipe is no longer available from nearby storage.";

        // One stick: the second slot's extraction fails, so the first slot's plank goes back.
        assertEquals(unavailable, harness.run("click 1").get(0));
        assertEquals(4, Harness.count(failing.storage, Material.OAK_PLANKS));
        // Two sticks: the second slot takes two planks from two stacks and its second pull fails.
        assertTrue(harness.run("click 50", "click 1").contains(unavailable));
        assertEquals(4, Harness.count(failing.storage, Material.OAK_PLANKS));
        assertEquals(0, Harness.count(harness.player().getInventory(), Material.STICK));
        // Two sticks again: the first slot takes the chest plank, then its bridged pull fails.
        harness.run("place 3 64 0 CHEST", "put 3 64 0 OAK_PLANKS 1", "click 48");
        assertTrue(harness.run("click 1").contains(unavailable));
        assertEquals(1, Harness.count(harness.chest(), Material.OAK_PLANKS));
        assertEquals(4, Harness.count(failing.storage, Material.OAK_PLANKS));
    }

    /**
     * An ExpandedChests plugin with one storage of four single planks whose second, fifth and
     * sixth extractions fail.
     */
    public static final class FailingExpandedChests extends JavaPlugin {
        /**
         * Four slots, each starting with a single plank.
         */
        private final Inventory storage = new Inventory(InventoryType.CHEST, 4, null, "Failing", null);
        private Location location;
        /**
         * Counts extraction calls across all crafts, so failures on calls 2, 5 and 6 line up with
         * the clicks in the test.
         */
        private int extractions;

        public FailingExpandedChests() {
            for (int slot = 0; slot < 4; slot++) {
                this.storage.setItem(slot, new ItemStack(Material.OAK_PLANKS));
            }
        }

        /**
         * Reports every non-empty slot with a copy of its stack and the fixed location, ignoring
         * the range and the custom-item flag.
         */
        public List<ExpandedChestsStandIn.StorageSlot> findStorageSlots(Location center, int north, int south, int east, int west, int up, int down, boolean includeCustomItems) {
            List<ExpandedChestsStandIn.StorageSlot> slots = new ArrayList<>();
            for (int slot = 0; slot < 4; slot++) {
                if (this.storage.getItem(slot) != null) {
                    slots.add(new ExpandedChestsStandIn.StorageSlot("failing", slot, this.storage.getItem(slot).clone(), this.location, 4));
                }
            }
            return slots;
        }

        public List<Location> findStorageLocations(Location center, int north, int south, int east, int west, int up, int down) {
            return List.of(this.location);
        }

        /**
         * A failing call returns null and leaves the slot as it was. Otherwise it lowers the slot
         * by amount and returns a copy of expected with that amount.
         */
        public ItemStack extractStorageStack(String storageId, int slot, ItemStack expected, int amount) {
            this.extractions++;
            if (Set.of(2, 5, 6).contains(this.extractions)) {
                return null;
            }
            ItemStack current = this.storage.getItem(slot);
            current.setAmount(current.getAmount() - amount);
            this.storage.setItem(slot, current);
            ItemStack taken = expected.clone();
            taken.setAmount(amount);
            return taken;
        }

        /**
         * Items put back land in the same four slots through addItem, which is how a rollback
         * brings the plank count back to 4.
         */
        public Map<Integer, ItemStack> addItemNear(Location center, int north, int south, int east, int west, int up, int down, ItemStack stack) {
            return this.storage.addItem(stack);
        }
    }
}
