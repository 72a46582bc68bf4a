/*
 * Tests the storage menu opened by sneak-using a crafting table or by the open command. It is a
 * 54-slot view whose first 36 slots list recipes that can be filled at once from the player's
 * inventory and nearby chests. Category buttons sit from slot 36, and controls from 45 to 50 cover
 * paging, sort, refresh, page info and max mode. Crafting uses own items first, sends remainders
 * back where the ingredients came from, and reports a recipe that no longer fits. Highlight dust
 * over storage blocks is checked tick by tick.
 */
package dev.ans.minecraft.storageworkbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageMenuTest {
    /**
     * Expected particle line, placed one block above each storage block.
     */
    private static final String DUST = "particle DUST at %s colour #FF00FF size 1.25";

    @TempDir
    Path root;

    @Test
    void sneakUsingATableOpensTheMenuOfRecipesFromInventoryAndChests() throws Exception {
        Harness harness = new Harness(this.root);
        harness.run("put 3 64 0 OAK_LOG 15", "give OAK_LOG 1", "sneak on");

        assertEquals(List.of("use CRAFTING_TABLE: cancelled"), harness.run("use 2 64 0"));
        assertEquals("Storage Crafting", harness.top().getTitle());
        assertEquals(54, harness.top().getSize());
        assertEquals(List.of("OAK_PLANKS x4"), harness.menuRecipes());
        // 15 chest logs plus Steve's one log allow 16 crafts.
        assertEquals(List.of("Category: Building", "Available crafts: 16"), harness.lore(0).subList(0, 2));
    }

    @Test
    void noRecipeShowsABarrierAndNoMenuOpensWithoutSneakPermissionOrSetting() throws Exception {
        Harness harness = new Harness(this.root);
        harness.run("sneak on", "use 2 64 0");
        // Empty storage shows the barrier placeholder in the middle slot, 22.
        assertEquals("No available storage recipes", harness.name(22));

        harness.run("close", "sneak off", "use 2 64 0");
        assertEquals(InventoryType.WORKBENCH, harness.top().getType());
        harness.run("close", "sneak on", "perm storageworkbench.use off", "use 2 64 0");
        assertEquals(InventoryType.WORKBENCH, harness.top().getType());

        for (String setting : List.of("enabled: false", "storage-menu-enabled: false")) {
            // The first seven characters, "enabled" and "storage", give each harness its own root.
            Harness off = new Harness(this.root.resolve(setting.substring(0, 7)), setting);
            assertEquals(List.of("use CRAFTING_TABLE: not cancelled"), off.run("sneak on", "use 2 64 0"));
        }
    }

    @Test
    void aRecipeIsListedOnlyWhenAllItsSlotsFillAtOnceAndLandsInItsCategory() throws Exception {
        Harness harness = new Harness(this.root);
        harness.run(
            "shaped iron_pickaxe IRON_PICKAXE 1 III/_S_/_S_ I=IRON_INGOT S=STICK",
            "shaped iron_axe IRON_AXE 1 II/IS/_S I=IRON_INGOT S=STICK",
            "shaped piston PISTON 1 PPP/CIC/CRC P=OAK_PLANKS C=COBBLESTONE I=IRON_INGOT R=REDSTONE",
            "put 3 64 0 IRON_INGOT 6",
            "put 3 64 0 STICK 4",
            "put 3 64 0 OAK_PLANKS 3",
            "put 3 64 0 COBBLESTONE 4",
            "put 3 64 0 REDSTONE 1",
            "sneak on",
            "use 2 64 0"
        );
        // Three planks fill the stick's two slots but not the crafting table's four.
        assertEquals(List.of("IRON_AXE x1", "IRON_PICKAXE x1", "PISTON x1", "STICK x4", "WOODEN_PICKAXE x1"), harness.menuRecipes());
        // The default name sort lists IRON_AXE first; each recipe's category is the first lore
        // line.
        assertEquals("Category: Combat", harness.lore(0).get(0));
        assertEquals("Category: Tools", harness.lore(1).get(0));
        assertEquals("Category: Redstone", harness.lore(2).get(0));

        // A fourth plank makes the crafting table possible; clicking the All button rebuilds the
        // list.
        harness.run("give OAK_PLANKS 1", "click 36");
        assertEquals("CRAFTING_TABLE x1", harness.menuRecipes().get(0));
    }

    @Test
    void openCommandOpensTheMenuOfTheTableInSight() throws Exception {
        Harness harness = new Harness(this.root);
        String lookAway = "[Steve] Look at a crafting table within 6 blocks, or sneak-right-click it.";
        harness.run("put 3 64 0 OAK_LOG 1", "place 7 64 0 CRAFTING_TABLE");
        assertEquals(List.of(lookAway), harness.run("/storageworkbench open"));
        // Looking at the table at 7 64 0 is still refused.
        assertEquals(List.of(lookAway), harness.run("look 7 64 0", "/storageworkbench open"));

        harness.run("look 2 64 0", "/storageworkbench open");
        assertEquals(List.of("OAK_PLANKS x4"), harness.menuRecipes());
        harness.run("close");

        assertEquals(
            List.of("[Console] StorageWorkbench: only players can use this command.", "[Steve] StorageWorkbench: no permission."),
            harness.run("console /storageworkbench open", "perm storageworkbench.use off", "/storageworkbench open")
        );
    }

    @Test
    void categoryButtonsFilterAndMarkTheSelection() throws Exception {
        Harness harness = new Harness(this.root);
        // Three wheat give bread; slot 41 is the Food button.
        harness.run("put 3 64 0 OAK_LOG 1", "put 3 64 0 WHEAT 3", "sneak on", "use 2 64 0", "click 41");

        assertEquals(List.of("BREAD x1"), harness.menuRecipes());
        // The chosen button's name gains "(selected)", and All at 36 loses it.
        assertEquals("Category: Food (selected)", harness.name(41));
        assertEquals("Category: All", harness.name(36));
        harness.run("click 36");
        assertEquals(List.of("BREAD x1", "OAK_PLANKS x4"), harness.menuRecipes());
    }

    @Test
    void pagesHoldThirtySixRecipes() throws Exception {
        Harness harness = menuWithRecipes(this.root, 37);
        assertEquals(36, harness.menuRecipes().size());
        // On page 1 the previous slot is a gray pane and next is an arrow.
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, harness.top().getItem(45).getType());
        assertEquals(Material.ARROW, harness.top().getItem(46).getType());

        harness.run("click 46");
        assertEquals(1, harness.menuRecipes().size());
        assertEquals(Material.ARROW, harness.top().getItem(45).getType());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, harness.top().getItem(46).getType());
        assertEquals("Page: 2/2", harness.lore(49).get(1));
        // Clicking next on the last page changes nothing, and previous returns to page 1.
        harness.run("click 46", "click 45");
        assertEquals(36, harness.menuRecipes().size());

        Harness onePage = menuWithRecipes(this.root.resolve("one"), 36);
        // Exactly 36 recipes fit one page, so there is no next arrow.
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, onePage.top().getItem(46).getType());
    }

    private static Harness menuWithRecipes(Path root, int count) throws Exception {
        Harness harness = new Harness(root);
        for (int index = 0; index < count; index++) {
            // Each recipe turns one dirt into stone under its own key, so all 37 are craftable
            // from one dirt.
            harness.run("shapeless page" + index + " STONE 1 DIRT");
        }
        harness.run("put 3 64 0 DIRT 1", "sneak on", "use 2 64 0");
        return harness;
    }

    @Test
    void sortButtonCyclesNameAvailableOutputCategoryWithTiesByNameThenKey() throws Exception {
        Harness harness = new Harness(this.root);
        harness.run(
            "shapeless s_d STONE 2 DIRT",
            "shapeless s_a STONE 1 DIRT",
            "shapeless s_b APPLE 1 DIRT DIRT",
            "shapeless s_c PAPER 8 DIRT DIRT DIRT DIRT DIRT",
            "put 3 64 0 DIRT 10",
            "sneak on",
            "use 2 64 0"
        );
        // Name sort puts the two stone recipes last, tied on name and ordered by key: s_a before
        // s_d.
        assertEquals(List.of("APPLE x1", "PAPER x8", "STONE x1", "STONE x2"), harness.menuRecipes());
        harness.run("click 47");
        assertEquals("Sort: Available", harness.name(47));
        // Available counts 10 for both stones, then 5 apples and 2 paper from 10 dirt.
        assertEquals(List.of("STONE x1", "STONE x2", "APPLE x1", "PAPER x8"), harness.menuRecipes());
        harness.run("click 47");
        // Output sorts by result count: 8, 2, 1, 1, with the tied apple and stone ordered by name.
        assertEquals(List.of("PAPER x8", "STONE x2", "APPLE x1", "STONE x1"), harness.menuRecipes());
        harness.run("click 47");
        // Category sort puts the stone recipes first.
        assertEquals(List.of("STONE x1", "STONE x2", "APPLE x1", "PAPER x8"), harness.menuRecipes());
        harness.run("click 47");
        // A fourth click wraps back to Name.
        assertEquals("Sort: Name", harness.name(47));
    }

    @Test
    void refreshRescansStorageAndRestartsTheHighlight() throws Exception {
        Harness harness = new Harness(this.root);
        // The chest is placed after opening, and the sort click rebuilds the list from the old
        // scan, so it stays empty.
        harness.run("sneak on", "use 2 64 0", "place 1 64 0 CHEST", "put 1 64 0 OAK_LOG 1", "click 47");
        assertEquals(List.of(), harness.menuRecipes());
        // The running highlight does not include the new chest either.
        assertTrue(harness.ticks(25).stream().noneMatch(line -> line.equals(DUST.formatted("1 65 0"))));

        // Refresh at 48 rescans storage and restarts the highlight, which reaches the new chest
        // within two ticks.
        harness.run("click 48");
        assertEquals(List.of("OAK_PLANKS x4"), harness.menuRecipes());
        assertTrue(harness.ticks(2).contains(DUST.formatted("1 65 0")));
    }

    @Test
    void maxModeAndShiftClickCraftTheRealMaximum() throws Exception {
        Harness harness = new Harness(this.root);
        harness.run("put 3 64 0 OAK_PLANKS 5", "sneak on", "use 2 64 0", "click 50");
        assertEquals("Max mode: ON", harness.name(50));

        harness.run("click 1");
        // Max mode uses 4 of the 5 planks for two crafts, 8 sticks, leaving 1.
        assertEquals(8, Harness.count(harness.player().getInventory(), Material.STICK));
        assertEquals(1, Harness.count(harness.chest(), Material.OAK_PLANKS));

        // With max mode switched off, a shift-click still crafts the maximum: 4 planks give 8 more
        // sticks.
        harness.run("put 3 64 0 OAK_PLANKS 4", "click 50", "click 1 shift");
        assertEquals("Max mode: OFF", harness.name(50));
        assertEquals(16, Harness.count(harness.player().getInventory(), Material.STICK));
        assertEquals(1, Harness.count(harness.chest(), Material.OAK_PLANKS));
    }

    @Test
    void craftingUsesOwnItemsFirstAndSendsRemaindersBackWhereTheyCameFrom() throws Exception {
        Harness harness = new Harness(this.root);
        // Steve's plank is used first and only one more comes from the chest, so 2 of 3 remain.
        harness.run("give OAK_PLANKS 1", "put 3 64 0 OAK_PLANKS 3", "sneak on", "use 2 64 0", "click 1");
        assertEquals(0, Harness.count(harness.player().getInventory(), Material.OAK_PLANKS));
        assertEquals(4, Harness.count(harness.player().getInventory(), Material.STICK));
        assertEquals(2, Harness.count(harness.chest(), Material.OAK_PLANKS));
        assertEquals(List.of("STICK x4"), harness.menuRecipes());

        harness.run("give EGG 1", "give MILK_BUCKET 1", "put 3 64 0 MILK_BUCKET 2", "put 3 64 0 SUGAR 2", "put 3 64 0 WHEAT 3", "click 36");
        // Recipe buttons start at slot 0, so a list index is also its slot.
        harness.run("click " + harness.menuRecipes().indexOf("CAKE x1"));
        assertEquals(1, Harness.count(harness.player().getInventory(), Material.CAKE));
        assertEquals(1, Harness.count(harness.player().getInventory(), Material.BUCKET));
        // The cake uses Steve's milk and two from the chest, and each empty bucket goes back where
        // its milk came from.
        assertEquals(2, Harness.count(harness.chest(), Material.BUCKET));
        assertEquals(0, Harness.count(harness.chest(), Material.MILK_BUCKET));

        harness.run("give DIRT 2304", "put 3 64 0 OAK_LOG 1", "click 36");
        // With Steve's 36 slots full of dirt, the crafted planks drop at 0 64 0.
        assertTrue(harness.run("click " + harness.menuRecipes().indexOf("OAK_PLANKS x4")).contains("dropped OAK_PLANKS x4 at 0 64 0"));
    }

    @Test
    void remaindersOfMoreThanOneStackAllGoBackPastAFullChest() throws Exception {
        Harness harness = new Harness(this.root);
        // The stone fills the chest, and the expanded storage holds ingredients for exactly 17
        // cakes: 51 milk, 34 sugar, 17 eggs, 51 wheat.
        harness.run("put 3 64 0 STONE 1728", "expanded 4 64 1 60", "put 4 64 1 MILK_BUCKET 51", "put 4 64 1 SUGAR 34", "put 4 64 1 EGG 17", "put 4 64 1 WHEAT 51");
        harness.run("sneak on", "use 2 64 0", "click 50", "click 1");

        assertEquals(17, Harness.count(harness.player().getInventory(), Material.CAKE));
        // The 51 buckets go back to the expanded storage as stacks of 16, 16, 16 and 3.
        assertEquals(List.of("storage at 4 64 1:", "  0: BUCKET x16", "  1: BUCKET x16", "  2: BUCKET x16", "  3: BUCKET x3"), harness.run("show 4 64 1"));
    }

    @Test
    void aRecipeThatNoLongerFitsIsReported() throws Exception {
        Harness harness = new Harness(this.root);
        // Replacing the chest empties it after the menu was built.
        harness.run("put 3 64 0 OAK_LOG 1", "sneak on", "use 2 64 0", "place 3 64 0 CHEST");

        // The stale click is refused and cancelled, and the menu is rebuilt empty.
        assertEquals(List.of("[Steve] That recipe is no longer available from nearby storage.", "click 0: cancelled"), harness.run("click 0"));
        assertEquals("No available storage recipes", harness.name(22));
    }

    @Test
    void highlightSpreadsDustOverTicksAndStopsWithTheMenu() throws Exception {
        Harness harness = new Harness(this.root, "highlight-batch-size: 1", "highlight-ticks-between-batches: 2");
        // Batch size 1 with 2 ticks between batches, over three chests.
        harness.run("place 3 65 2 CHEST", "place 3 64 1 CHEST", "sneak on", "use 2 64 0");
        // The ticks below show at most one dust each, the third chest coming after an empty tick.
        assertEquals(List.of(DUST.formatted("3 65 0")), harness.ticks(1));
        assertEquals(List.of(DUST.formatted("3 66 2")), harness.ticks(1));
        assertEquals(List.of(), harness.ticks(1));
        assertEquals(List.of(DUST.formatted("3 65 1")), harness.ticks(1));
        // The next 20 ticks hold one more round over the three chests.
        assertEquals(3, Harness.particles(harness.ticks(20)));

        harness.run("click 47");
        // Changing the sort leaves the highlight running.
        assertEquals(3, Harness.particles(harness.ticks(20)));
        // The round already under way finishes; no new round starts.
        harness.run("close");
        // Lets the round under way finish before counting.
        harness.ticks(5);
        assertEquals(0, Harness.particles(harness.ticks(40)));
        // Quitting stops the highlight as closing does.
        harness.run("use 2 64 0", "quit");
        harness.ticks(5);
        assertEquals(0, Harness.particles(harness.ticks(40)));

        // With highlighting disabled, no dust appears at all.
        Harness off = new Harness(this.root.resolve("off"), "highlight-chests-enabled: false");
        off.run("sneak on", "use 2 64 0");
        assertEquals(0, Harness.particles(off.ticks(40)));
    }
}
