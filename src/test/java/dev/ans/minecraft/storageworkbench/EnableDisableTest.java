/*
 * Tests plugin start-up and shutdown: the config written on enable, how an existing file is merged
 * and clamped, and what stopping the server undoes. A Harness can seed config.yml before the
 * plugin starts. Each test then reads the file, command replies, inventories or particle lines.
 */
package dev.ans.minecraft.storageworkbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnableDisableTest {
    @TempDir
    Path root;

    @Test
    void enableWritesConfigAndRegistersCommandAndListeners() throws Exception {
        Harness harness = new Harness(this.root);

        String config = Files.readString(this.root.resolve("plugins/StorageWorkbench/config.yml"));
        // The written defaults include a make-all cap of 64, a down range of 0 and a highlight
        // refresh of 20 ticks.
        assertTrue(config.contains("max-make-all-per-slot: 64") && config.contains("  down: 0") && config.contains("highlight-refresh-ticks: 20"), config);
        assertEquals(List.of("[Console] StorageWorkbench 1.0.0: enabled"), harness.run("console /storageworkbench status").subList(0, 1));
        // A cancelled use event on the table shows the interaction listener is registered.
        assertEquals(List.of("use CRAFTING_TABLE: cancelled"), harness.run("sneak on", "use 2 64 0"));
    }

    @Test
    void existingConfigKeepsItsValuesAndGainsTheMissingKeys() throws Exception {
        // Only some keys are seeded; the assertions check that these survive and that missing ones
        // such as south and storage-menu-enabled are added with defaults.
        new Harness(this.root, "storage-range:", "  north: 9", "debug-logging: true");

        String config = Files.readString(this.root.resolve("plugins/StorageWorkbench/config.yml"));
        assertTrue(config.contains("north: 9") && config.contains("debug-logging: true"), config);
        assertTrue(config.contains("south: 5") && config.contains("storage-menu-enabled: true"), config);
    }

    @Test
    void numbersAreClampedIntoTheirRanges() throws Exception {
        // North 40 is clamped to the 32 maximum and down -3 to 0, as the status line below shows.
        Harness harness = new Harness(
            this.root,
            "storage-range: {north: 40, down: -3}",
            "max-make-all-per-slot: 0",
            "highlight-batch-size: 0",
            "highlight-refresh-ticks: 1"
        );
        assertEquals(
            "[Console] Range: north=32, south=5, east=5, west=5, up=5, down=0",
            harness.run("console /storageworkbench status").get(1)
        );

        harness.run("put 3 64 0 OAK_PLANKS 10", "use 2 64 0", "recipe stick all");
        // With the make-all cap clamped up to 1, "recipe stick all" puts one plank in each stick
        // slot, although the 10 planks would allow five.
        assertEquals(1, harness.top().getItem(1).getAmount());
        assertEquals(1, harness.top().getItem(4).getAmount());

        // Refresh clamped from 1 to 5 ticks: the ten ticks after opening show two rounds, not ten.
        harness.run("close", "sneak on", "use 2 64 0");
        assertEquals(2, Harness.particles(harness.ticks(10)));
    }

    @Test
    void disableReturnsBorrowedStacksAndStopsTheHighlight() throws Exception {
        Harness harness = new Harness(this.root, "storage-menu-enabled: false", "recipe-book-preview-enabled: true");
        harness.run("put 3 64 0 OAK_PLANKS 20", "use 2 64 0");
        // With the menu off and preview on, opening the table lends all 20 planks to Steve.
        assertEquals(20, Harness.count(harness.player().getInventory(), Material.OAK_PLANKS));

        // "stop" disables the plugin: the lent planks go back to the chest without the item meta
        // that marked them.
        harness.run("stop");
        assertEquals(0, Harness.count(harness.player().getInventory(), Material.OAK_PLANKS));
        assertEquals(20, Harness.count(harness.chest(), Material.OAK_PLANKS));
        assertFalse(harness.chest().getItem(0).hasItemMeta());

        // A second harness in its own directory uses the default menu mode, whose highlight must
        // end with stop.
        Harness menu = new Harness(this.root.resolve("menu"));
        menu.run("sneak on", "use 2 64 0");
        assertTrue(Harness.particles(menu.ticks(25)) > 0);
        menu.run("stop");
        assertEquals(0, Harness.particles(menu.ticks(25)));
    }
}
