/*
 * Drives a Console in a temporary server root so tests can run script lines, advance server ticks
 * and read back what each step printed. All output goes into one list; run and ticks note its size
 * first and return only the lines added after. The constructor optionally writes config.yml, then
 * starts the console and places the table and chest that the other helpers read.
 */
package dev.ans.minecraft.storageworkbench;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import standin.server.Console;

/**
 * The stand-in server's console in a temporary server root, with a crafting table at 2 64 0 and a
 * chest at 3 64 0 beside Steve, and everything it printed.
 */
final class Harness {
    final List<String> output = new ArrayList<>();
    final Console console;

    /**
     * The config must exist before the Console is created, so seeded lines are written first. With
     * no lines, the file is left for the plugin to write.
     */
    Harness(Path root, String... configLines) throws Exception {
        if (configLines.length > 0) {
            Path config = root.resolve("plugins/StorageWorkbench/config.yml");
            Files.createDirectories(config.getParent());
            Files.write(config, List.of(configLines));
        }
        this.console = new Console(root.toFile(), this.output::add);
        run("place 2 64 0 CRAFTING_TABLE", "place 3 64 0 CHEST");
    }

    /**
     * Runs console lines and answers what they printed.
     */
    List<String> run(String... lines) {
        int from = this.output.size();
        for (String line : lines) {
            this.console.run(line);
        }
        // Copies the slice because subList is a view of output, which later lines would change.
        return new ArrayList<>(this.output.subList(from, this.output.size()));
    }

    /**
     * Runs count server ticks and returns what they printed, such as particle lines.
     */
    List<String> ticks(int count) {
        int from = this.output.size();
        for (int tick = 0; tick < count; tick++) {
            this.console.server().tick();
        }
        return new ArrayList<>(this.output.subList(from, this.output.size()));
    }

    Player player() {
        return this.console.player();
    }

    Inventory chest() {
        // Reads the live inventory of the chest block at 3 64 0.
        return ((Chest) this.console.server().getWorld().getBlockAt(3, 64, 0).getState()).getBlockInventory();
    }

    Inventory top() {
        return player().getOpenInventory().getTopInventory();
    }

    /**
     * The recipe buttons of the open storage menu, as "MATERIAL xN".
     */
    List<String> menuRecipes() {
        List<String> recipes = new ArrayList<>();
        // Only the first 36 slots hold recipe buttons. Barriers mark the "no recipe" placeholder
        // and are skipped.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = top().getItem(slot);
            if (stack != null && stack.getType() != Material.BARRIER) {
                recipes.add(stack.getType() + " x" + stack.getAmount());
            }
        }
        return recipes;
    }

    String name(int slot) {
        return top().getItem(slot).getItemMeta().getDisplayName();
    }

    List<String> lore(int slot) {
        return top().getItem(slot).getItemMeta().getLore();
    }

    /**
     * Sums the amounts of one material over every slot, skipping empty ones.
     */
    static int count(Inventory inventory, Material material) {
        int total = 0;
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack != null && stack.getType() == material) {
                total += stack.getAmount();
            }
        }
        return total;
    }

    /**
     * Counts only the lines that report particles.
     */
    static long particles(List<String> lines) {
        return lines.stream().filter(line -> line.startsWith("particle")).count();
    }
}
