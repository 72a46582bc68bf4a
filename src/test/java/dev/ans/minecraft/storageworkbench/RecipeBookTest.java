/*
 * Tests the recipe-book path taken when a table is used without sneaking. A recipe click fills the
 * grid with tagged stacks borrowed from chests, and "all" fills as many as fit. Preview mode lends
 * chest stacks into the player's inventory. Borrowed stacks are locked against clicks, drags and
 * drops. When the session ends they go back untagged: to chests first, then the player, then the
 * ground. PREVIEW turns the menu off and the preview on.
 */
package dev.ans.minecraft.storageworkbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecipeBookTest {
    /**
     * Preview runs only with the storage menu off, as the menuOn case below shows.
     */
    private static final String[] PREVIEW = {"storage-menu-enabled: false", "recipe-book-preview-enabled: true"};

    @TempDir
    Path root;

    @Test
    void recipeBookClickFillsTheGridFromStorageWithTaggedStacks() throws Exception {
        Harness harness = new Harness(this.root);
        // The two clicks move Steve's dirt into grid slot 5, so the fill has to clear it.
        harness.run("put 3 64 0 OAK_PLANKS 10", "give DIRT 1", "use 2 64 0", "click 10", "click 5");
        assertEquals(Material.DIRT, harness.top().getItem(5).getType());

        // The plugin resends the inventory and cancels the vanilla recipe event.
        assertEquals(List.of("inventory sent to Steve", "recipe minecraft:stick: cancelled"), harness.run("recipe stick"));
        assertNull(harness.top().getItem(5));
        // The dirt taken out of the grid goes back to Steve.
        assertEquals(1, Harness.count(harness.player().getInventory(), Material.DIRT));
        assertTrue(isBorrowed(harness.top().getItem(1)) && isBorrowed(harness.top().getItem(4)));
        assertEquals(1, harness.top().getItem(1).getAmount());
        // Two of the ten planks were borrowed, one for each stick slot.
        assertEquals(8, Harness.count(harness.chest(), Material.OAK_PLANKS));
    }

    @Test
    void ownItemsAreLeftToTheNormalFill() throws Exception {
        Harness harness = new Harness(this.root);
        harness.run("put 3 64 0 OAK_PLANKS 10", "give OAK_PLANKS 2", "use 2 64 0");

        // Steve's own two planks are enough, so the plugin borrows nothing and the event stays
        // uncancelled.
        assertEquals(List.of("recipe minecraft:stick: not cancelled"), harness.run("recipe stick"));
        assertNull(harness.top().getItem(1));
    }

    @Test
    void makeAllCountsDownToWhatFitsAndKeepsToTheStackSize() throws Exception {
        Harness harness = new Harness(this.root);
        // The egg_block recipe needs two eggs side by side. "all" on the crafting table spreads 10
        // planks over four slots, 2 each.
        harness.run("shaped egg_block SNOW_BLOCK 1 EE E=EGG", "put 3 64 0 OAK_PLANKS 10", "put 3 64 0 EGG 40", "use 2 64 0", "recipe crafting_table all");
        for (int slot : new int[] {1, 2, 4, 5}) {
            assertEquals(2, harness.top().getItem(slot).getAmount());
        }

        // 40 eggs could give 20 a slot, but an egg stack holds 16.
        harness.run("recipe egg_block all");
        // The egg recipe fills only slots 1 and 2, so slot 4 is empty.
        assertEquals(16, harness.top().getItem(1).getAmount());
        assertEquals(16, harness.top().getItem(2).getAmount());
        assertNull(harness.top().getItem(4));
        // Replacing the grid sent the 8 crafting-table planks back, restoring all 10 in the chest.
        assertEquals(10, Harness.count(harness.chest(), Material.OAK_PLANKS));
    }

    @Test
    void previewBorrowsOneStackOfEachPlainChestItemIntoTheMainRowsFirst() throws Exception {
        Harness harness = new Harness(this.root, PREVIEW);
        // Of 70 planks only one 64 stack is lent. The milk bucket and the named sticks stay in the
        // chest. The coal goes to the next main-row slot.
        harness.run("put 3 64 0 OAK_PLANKS 70", "put 3 64 0 MILK_BUCKET 1", "put 3 64 0 STICK 3 Fancy", "put 3 64 0 COAL 5", "use 2 64 0");

        PlayerInventory inventory = harness.player().getInventory();
        // Hotbar slot 0 stays empty because lending starts at slot 9.
        assertNull(inventory.getItem(0));
        assertEquals(64, inventory.getItem(9).getAmount());
        assertTrue(isBorrowed(inventory.getItem(9)));
        assertEquals(Material.COAL, inventory.getItem(10).getType());
        assertNull(inventory.getItem(11));
        assertEquals(6, Harness.count(harness.chest(), Material.OAK_PLANKS));
        assertEquals(1, Harness.count(harness.chest(), Material.MILK_BUCKET));
        assertEquals(3, Harness.count(harness.chest(), Material.STICK));
    }

    @Test
    void previewKeepsToItsSettingsAndOnlyRunsWithTheMenuOff() throws Exception {
        // The cap of one stack, with custom items allowed, lends only the named sticks, which were
        // stored first.
        Harness capped = new Harness(this.root, "storage-menu-enabled: false", "recipe-book-preview-enabled: true", "recipe-book-preview-max-stacks: 1", "borrow-custom-chest-items: true");
        capped.run("put 3 64 0 STICK 3 Fancy", "put 3 64 0 COAL 5", "use 2 64 0");
        assertEquals("Fancy", capped.player().getInventory().getItem(9).getItemMeta().getDisplayName());
        assertNull(capped.player().getInventory().getItem(10));

        // Here the menu stays on by default, so opening lends nothing.
        Harness menuOn = new Harness(this.root.resolve("on"), "recipe-book-preview-enabled: true");
        menuOn.run("put 3 64 0 COAL 5", "use 2 64 0");
        assertEquals(5, Harness.count(menuOn.chest(), Material.COAL));
    }

    @Test
    void borrowedStacksCannotBeClickedDraggedOrDropped() throws Exception {
        Harness harness = new Harness(this.root, PREVIEW);
        harness.run("put 3 64 0 OAK_PLANKS 10", "give DIRT 1", "use 2 64 0");
        // Clicks on a borrowed slot, plain or shifted, and dropping it are cancelled, while the
        // clicks on slot 10 pass.
        assertEquals(
            List.of("click 19: cancelled", "click 19: cancelled", "drop 9: cancelled", "click 10: not cancelled", "click 10: not cancelled"),
            harness.run("click 19", "click 19 shift", "drop 9", "click 10", "click 10")
        );

        PlayerInventory inventory = harness.player().getInventory();
        // Puts a borrowed stack on the cursor to check that placing it and dragging it are also
        // cancelled.
        harness.player().setItemOnCursor(inventory.getItem(9));
        inventory.setItem(9, null);
        assertEquals(List.of("click 11: cancelled", "drag [1, 2]: cancelled"), harness.run("click 11", "drag 1 2"));

        Harness menu = new Harness(this.root.resolve("menu"));
        menu.run("give DIRT 1", "click 5", "sneak on", "use 2 64 0");
        // In the storage menu, a drag across its slots is cancelled.
        assertTrue(menu.run("drag 0 1").contains("drag [0, 1]: cancelled"));
        // Clicking slot 54, the first one past the 54-slot menu, is cancelled too.
        assertTrue(menu.run("click 54").contains("click 54: cancelled"));
    }

    @Test
    void borrowedStacksGoBackUntaggedOnCloseReloadAndQuit() throws Exception {
        Harness harness = new Harness(this.root, PREVIEW);
        harness.run("put 3 64 0 OAK_PLANKS 70");
        // Closing, reloading and quitting must each return all 70 planks untagged. The same
        // harness is reused, so each round also starts from the previous return.
        for (String leave : List.of("close", "console /storageworkbench reload", "quit")) {
            harness.run("use 2 64 0");
            assertTrue(Harness.count(harness.player().getInventory(), Material.OAK_PLANKS) > 0);
            harness.run(leave);
            assertEquals(0, Harness.count(harness.player().getInventory(), Material.OAK_PLANKS), leave);
            assertEquals(70, Harness.count(harness.chest(), Material.OAK_PLANKS), leave);
            assertFalse(harness.chest().getItem(0).hasItemMeta() || harness.chest().getItem(1).hasItemMeta(), leave);
        }
    }

    @Test
    void returnsGoToChestsThenThePlayerThenTheGroundFromCursorAndArmourToo() throws Exception {
        for (boolean playerFull : new boolean[] {false, true}) {
            Harness harness = new Harness(this.root.resolve("full-" + playerFull), PREVIEW);
            // The dirt fills the 27-slot chest after opening, so returns cannot go back into it.
            harness.run("put 3 64 0 OAK_PLANKS 64", "put 3 64 0 COAL 5", "use 2 64 0", "put 3 64 0 DIRT 1728");
            PlayerInventory inventory = harness.player().getInventory();
            // Moves the lent planks onto the cursor and the coal into slot 36, the boots slot, so
            // returns are checked from both.
            harness.player().setItemOnCursor(inventory.getItem(9));
            inventory.setItem(36, inventory.getItem(10));
            inventory.setItem(9, null);
            inventory.setItem(10, null);
            if (playerFull) {
                // 2304 dirt fills all 36 player slots, so returns must drop on the ground.
                harness.run("give DIRT 2304");
            }

            harness.run("close");
            assertNull(harness.player().getItemOnCursor());
            assertNull(inventory.getItem(36));
            // With room, the returns land in Steve's slots 0 and 1; when he is full, they are the
            // dropped items.
            List<ItemStack> returned = playerFull
                ? harness.console.server().getWorld().getDroppedItems().stream().map(Item::getItemStack).toList()
                : List.of(inventory.getItem(0), inventory.getItem(1));
            assertEquals(List.of("COAL x5", "OAK_PLANKS x64"), returned.stream().map(String::valueOf).toList());
        }
    }

    /**
     * A borrowed stack is recognised by the session key in its string form.
     */
    private static boolean isBorrowed(ItemStack stack) {
        return String.valueOf(stack).contains("storageworkbench:borrowed_session");
    }
}
