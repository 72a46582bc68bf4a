// The stand-in server's console, the start of this project: builds the server with the plugin
// loaded from its plugin.yml and the ExpandedChests stand-in beside it, joins one player, Steve,
// at 0 64 0 in "world", and turns each typed line into what Steve (or the console) does. One tick
// runs after each line; `stop` or the end of input disables the plugins.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import com.destroystokyo.paper.event.player.PlayerRecipeBookClickEvent;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Each input line is split into words, and the first word picks a handler that acts on the one
 * joined player, the world, the recipe list or the console sender. Player actions that a plugin
 * may veto (use, click, drag, drop, recipe-book clicks) first go through report, which fires the
 * event and prints the outcome. The host's own effect runs only when no handler cancelled it.
 * Click and drag share moveInto for placing part of a stack into a raw slot of the open view.
 * Malformed input surfaces as IllegalArgumentException from the small parsing helpers at the end,
 * and run turns it into a printed message.
 */
public final class Console {
    /**
     * Each entry uses the same grammar as a typed shaped or shapeless line and is run through
     * execute. In a row, an underscore marks an empty cell and a bar separates the materials that
     * one ingredient accepts.
     */
    private static final List<String> VANILLA_RECIPES = List.of(
        "shapeless oak_planks OAK_PLANKS 4 OAK_LOG",
        "shaped stick STICK 4 P/P P=OAK_PLANKS",
        "shaped crafting_table CRAFTING_TABLE 1 PP/PP P=OAK_PLANKS",
        "shaped chest CHEST 1 PPP/P_P/PPP P=OAK_PLANKS",
        "shaped torch TORCH 4 C/S C=COAL|CHARCOAL S=STICK",
        "shaped wooden_pickaxe WOODEN_PICKAXE 1 PPP/_S_/_S_ P=OAK_PLANKS S=STICK",
        "shaped bread BREAD 1 WWW W=WHEAT",
        "shaped cake CAKE 1 MMM/SES/WWW M=MILK_BUCKET S=SUGAR E=EGG W=WHEAT"
    );
    // Verbs that need Steve online; the others act on the world, the recipes or the console.
    private static final Set<String> WORLD_VERBS = Set.of("console", "place", "put", "shaped", "shapeless", "tick", "expanded");

    private final StandInServer server;
    private final ExpandedChestsStandIn expandedChests;
    /**
     * This is the only player, and it stays the same object after a quit; only its online flag
     * changes, which execute checks.
     */
    private final Player player;

    /**
     * Recipes are registered first, then the plugin from plugin.yml is loaded, then ExpandedChests
     * is enabled, and the player joins last. A malformed recipe entry throws out of this
     * constructor, because only run catches errors from execute.
     */
    public Console(File root, Consumer<String> output) throws IOException, ReflectiveOperationException {
        this.server = new StandInServer(root, output);
        for (String recipe : VANILLA_RECIPES) {
            execute(recipe);
        }
        this.server.loadPlugin();
        this.expandedChests = this.server.enablePlugin(
            new ExpandedChestsStandIn(),
            new PluginDescriptionFile("ExpandedChests", "1.0.0", ExpandedChestsStandIn.class.getName())
        );
        this.player = this.server.join("Steve", new Location(this.server.getWorld(), 0, 64, 0));
    }

    public static void main(String[] args) throws Exception {
        // The java.util.logging line becomes level, logger name, message and any throwable, so
        // plugin log lines print as "[SEVERE] Name: text".
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
        Console console = new Console(new File(System.getProperty("user.dir")), System.out::println);
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = reader.readLine()) != null) {
            // After stop, run has already stopped the server, so main returns rather than reaching
            // the second stop below, which covers end of input.
            if (!console.run(line)) {
                return;
            }
        }
        console.server.stop();
    }

    public StandInServer server() {
        return this.server;
    }

    public Player player() {
        return this.player;
    }

    /**
     * Runs one line, then one tick. Answers false after `stop`, when the plugins are disabled.
     */
    public boolean run(String line) {
        // Blank and comment lines return before the tick, so they do not advance the server.
        if (line.isBlank() || line.startsWith("#")) {
            return true;
        }
        if (line.trim().equals("stop")) {
            this.server.stop();
            return false;
        }
        // Bad input only prints a message, and the tick below still runs. A NumberFormatException
        // carries the text that failed to parse.
        try {
            execute(line);
        } catch (RuntimeException ex) {
            String reason = ex instanceof NumberFormatException ? "not a whole number: " + ex.getMessage() : ex.getMessage();
            this.server.print("Cannot read '" + line + "': " + reason);
        }
        this.server.tick();
        return true;
    }

    private void execute(String line) {
        String[] parts = line.trim().split("\\s+");
        String verb = parts[0].toLowerCase(Locale.ROOT);
        // A quit player can still act on the world and show a storage by its coordinates. A bare
        // show, slash commands and all other player verbs fail, because they need the player's
        // view, inventory or sender.
        if (!WORLD_VERBS.contains(verb) && !(verb.equals("show") && parts.length > 1) && !this.player.isOnline()) {
            throw new IllegalArgumentException(this.player.getName() + " has left");
        }
        // Only the verb is lowercased for matching; the command text keeps its case.
        if (verb.startsWith("/")) {
            this.server.dispatchCommand(this.player, line.trim().substring(1));
            return;
        }

        switch (verb) {
            case "console" -> this.server.dispatchCommand(this.server.getConsoleSender(), commandText(line, "console"));
            case "tab" -> this.server.print("completions: " + this.server.tabComplete(this.player, commandText(line, "tab")));
            // An explicit setting wins over the plugin.yml default in Player.hasPermission.
            case "perm" -> this.player.setPermission(arg(parts, 1, "perm NODE on|off"), onOff(arg(parts, 2, "perm NODE on|off")));
            case "place" -> world().setType(number(parts, 1), number(parts, 2), number(parts, 3), material(arg(parts, 4, "place X Y Z MATERIAL")));
            case "put" -> put(parts);
            case "give" -> {
                for (ItemStack stack : stacks(parts, 1)) {
                    this.player.give(stack);
                }
            }
            case "look" -> this.player.setTargetBlock(location(parts));
            case "sneak" -> this.player.setSneaking(onOff(arg(parts, 1, "sneak on|off")));
            case "use" -> use(location(parts).getBlock());
            // A mode other than right or shift is treated as a plain left click.
            case "click" -> click(number(parts, 1), parts.length > 2 ? parts[2] : "");
            case "drag" -> drag(parts);
            // The number is an index into the player's inventory, not a raw view slot.
            case "drop" -> drop(number(parts, 1));
            case "recipe" -> {
                NamespacedKey key = key(arg(parts, 1, "recipe KEY [all]"));
                // A third word of exactly "all" sets the event's make-all flag.
                report("recipe " + key, new PlayerRecipeBookClickEvent(this.player, key, parts.length > 2 && parts[2].equals("all")));
            }
            case "shaped" -> shaped(parts);
            case "shapeless" -> shapeless(parts);
            case "close" -> this.player.closeInventory();
            case "quit" -> this.server.quit(this.player);
            case "tick" -> {
                // These ticks come on top of the one that run adds, so "tick 5" advances six
                // ticks, and "tick 0" advances only run's tick.
                for (int tick = parts.length > 1 ? number(parts, 1) : 1; tick > 0; tick--) {
                    this.server.tick();
                }
            }
            case "show" -> show(parts);
            case "expanded" -> this.expandedChests.createStorage(location(parts), number(parts, 4));
            default -> throw new IllegalArgumentException("unknown verb " + parts[0]);
        }
    }

    private void put(String[] parts) {
        Inventory storage = storageAt(location(parts));
        for (ItemStack stack : stacks(parts, 4)) {
            // What does not fit is printed and discarded, not dropped in the world.
            for (ItemStack leftover : storage.addItem(stack).values()) {
                this.server.print("did not fit: " + leftover);
            }
        }
    }

    private void use(Block block) {
        PlayerInteractEvent event = new PlayerInteractEvent(this.player, Action.RIGHT_CLICK_BLOCK, block);
        // Only a crafting table opens anything: a 10-slot workbench view, where
        // Player.closeInventory treats slot 0 as the result and 1-9 as the grid. Other blocks only
        // fire the event. The open itself can still be vetoed by an InventoryOpenEvent handler.
        if (report("use " + block.getType(), event) && block.getType() == Material.CRAFTING_TABLE) {
            this.player.openInventory(new Inventory(InventoryType.WORKBENCH, 10, null, "Crafting", block.getLocation()));
        }
    }

    /**
     * Unless a handler cancels the click, the host carries it out: shift moves the stack to the
     * other inventory, right takes half or puts one down, a plain click swaps with the cursor or
     * merges into it.
     */
    private void click(int rawSlot, String mode) {
        InventoryView view = this.player.getOpenInventory();
        int topSize = view.getTopInventory().getSize();
        // Raw slots cover the top inventory plus 36 storage slots, so a 27-slot chest view accepts
        // 0 to 62, and the player's own 5-slot crafting view accepts 0 to 40.
        if (rawSlot < 0 || rawSlot >= topSize + 36) {
            throw new IllegalArgumentException("no raw slot " + rawSlot + " in this view");
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, !mode.equals("right"), mode.equals("shift"));
        if (!report("click " + rawSlot, event)) {
            return;
        }

        // The slot and cursor are read after the handlers ran, so any change a handler made is
        // what gets moved.
        ItemStack current = view.getItem(rawSlot);
        ItemStack cursor = this.player.getItemOnCursor();
        if (mode.equals("shift")) {
            if (current != null) {
                Inventory target = rawSlot < topSize ? this.player.getInventory() : view.getTopInventory();
                // Bukkit's addItem keys leftovers by argument index, so get(0) is what did not
                // fit, or null, which empties the slot when everything moved.
                view.setItem(rawSlot, target.addItem(current).get(0));
            }
        } else if (mode.equals("right") && cursor == null) {
            if (current != null) {
                ItemStack half = current.clone();
                // The cursor takes the larger half: 5 leaves 2 in the slot and puts 3 on the
                // cursor.
                half.setAmount((current.getAmount() + 1) / 2);
                current.setAmount(current.getAmount() - half.getAmount());
                view.setItem(rawSlot, current);
                this.player.setItemOnCursor(half);
            }
        } else if (mode.equals("right")) {
            // Places one item from the cursor. If the slot holds a different item, moveInto moves
            // nothing and both stay as they are.
            int moved = moveInto(view, rawSlot, cursor, 1);
            cursor.setAmount(cursor.getAmount() - moved);
            this.player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
        } else if (cursor != null && cursor.isSimilar(current)) {
            // Merges the cursor into the slot up to the stack size. With 60 in the slot, 10 on the
            // cursor and a stack size of 64, 4 move and 6 stay on the cursor.
            cursor.setAmount(cursor.getAmount() - moveInto(view, rawSlot, cursor, cursor.getAmount()));
            this.player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
        } else {
            // This branch covers picking up into an empty cursor, putting down into an empty slot,
            // and swapping two different items.
            view.setItem(rawSlot, cursor);
            this.player.setItemOnCursor(current);
        }
    }

    /**
     * Unless cancelled, the cursor stack is shared out evenly over the slots; what is left stays on
     * the cursor.
     */
    private void drag(String[] parts) {
        ItemStack cursor = this.player.getItemOnCursor();
        if (cursor == null || parts.length < 2) {
            throw new IllegalArgumentException("drag needs a stack on the cursor and at least one slot");
        }
        // Repeated slots count once, and the typed order is kept, which decides who gets the
        // leftovers.
        Set<Integer> rawSlots = new LinkedHashSet<>();
        for (int index = 1; index < parts.length; index++) {
            rawSlots.add(number(parts, index));
        }
        InventoryView view = this.player.getOpenInventory();
        if (!report("drag " + rawSlots, new InventoryDragEvent(view, cursor.clone()))) {
            return;
        }
        // For example, 10 items over 3 slots gives 3 each and leaves 1 on the cursor. The floor of
        // 1 makes a small cursor feed slots one at a time until it runs out.
        int each = Math.max(1, cursor.getAmount() / rawSlots.size());
        for (int rawSlot : rawSlots) {
            cursor.setAmount(cursor.getAmount() - moveInto(view, rawSlot, cursor, Math.min(each, cursor.getAmount())));
        }
        this.player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
    }

    /**
     * Puts up to amount of the stack into an empty or similar slot; answers how many went in.
     */
    private int moveInto(InventoryView view, int rawSlot, ItemStack stack, int amount) {
        ItemStack current = view.getItem(rawSlot);
        if (current != null && !current.isSimilar(stack)) {
            return 0;
        }
        int held = current == null ? 0 : current.getAmount();
        // Capped by the room left under the stack size. The outer max keeps an over-full slot from
        // yielding a negative count.
        int moved = Math.max(0, Math.min(amount, stack.getMaxStackSize() - held));
        // The slot gets its own copy, so it never shares the cursor's ItemStack, whose amount
        // callers keep changing.
        ItemStack placed = stack.clone();
        placed.setAmount(held + moved);
        view.setItem(rawSlot, placed);
        return moved;
    }

    private void drop(int slot) {
        ItemStack stack = this.player.getInventory().getItem(slot);
        if (stack == null) {
            throw new IllegalArgumentException("slot " + slot + " is empty");
        }
        // The event sees a copy, and the slot is cleared only after no handler cancelled. The
        // whole stack always drops.
        Item item = new Item(stack.clone(), this.player.getLocation());
        if (report("drop " + slot, new PlayerDropItemEvent(this.player, item))) {
            this.player.getInventory().setItem(slot, null);
            world().addDroppedItem(item);
        }
    }

    private void shaped(String[] parts) {
        String usage = "shaped KEY RESULT N ROW[/ROW[/ROW]] C=MAT[|MAT]...";
        NamespacedKey key = key(arg(parts, 1, usage));
        ShapedRecipe recipe = new ShapedRecipe(key, new ItemStack(material(arg(parts, 2, usage)), number(parts, 3)));
        // For example, "PPP/_S_/_S_" becomes the rows "PPP", " S " and " S ".
        recipe.shape(arg(parts, 4, usage).replace('_', ' ').split("/"));
        for (int index = 5; index < parts.length; index++) {
            String[] ingredient = parts[index].split("=", 2);
            if (ingredient.length != 2 || ingredient[0].length() != 1) {
                throw new IllegalArgumentException("an ingredient is C=MAT[|MAT], not " + parts[index]);
            }
            recipe.setIngredient(ingredient[0].charAt(0), choice(ingredient[1]));
        }
        this.server.addRecipe(key, recipe);
    }

    private void shapeless(String[] parts) {
        String usage = "shapeless KEY RESULT N MAT[|MAT]...";
        NamespacedKey key = key(arg(parts, 1, usage));
        ShapelessRecipe recipe = new ShapelessRecipe(key, new ItemStack(material(arg(parts, 2, usage)), number(parts, 3)));
        // This call only checks that at least one ingredient is given; each word from place 4 on
        // is one ingredient.
        arg(parts, 4, usage);
        for (int index = 4; index < parts.length; index++) {
            recipe.addIngredient(choice(parts[index]));
        }
        this.server.addRecipe(key, recipe);
    }

    private void show(String[] parts) {
        if (parts.length > 1) {
            Location location = location(parts);
            // A chest's own inventory or an ExpandedChests storage, whichever storageAt finds at
            // the block.
            Inventory storage = storageAt(location);
            this.server.print("storage at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ() + ":");
            showSlots(storage);
            return;
        }
        Inventory top = this.player.getOpenInventory().getTopInventory();
        this.server.print("view " + top.getType() + " \"" + top.getTitle() + "\":");
        showSlots(top);
        this.server.print("inventory:");
        showSlots(this.player.getInventory());
        this.server.print("cursor: " + (this.player.getItemOnCursor() == null ? "empty" : this.player.getItemOnCursor()));
    }

    private void showSlots(Inventory inventory) {
        // Only filled slots are printed, with their index in that inventory.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                this.server.print("  " + slot + ": " + inventory.getItem(slot));
            }
        }
    }

    /**
     * Calls the event and prints whether a handler cancelled it; answers true when none did.
     */
    private boolean report(String action, Event event) {
        this.server.callEvent(event);
        this.server.print(action + ": " + (event.isCancelled() ? "cancelled" : "not cancelled"));
        return !event.isCancelled();
    }

    private Inventory storageAt(Location location) {
        BlockState state = location.getBlock().getState();
        // A real chest block wins; otherwise ExpandedChests is asked, and a null answer means
        // neither exists.
        Inventory storage = state instanceof Chest ? ((Chest) state).getBlockInventory() : this.expandedChests.storageAt(location);
        if (storage == null) {
            throw new IllegalArgumentException("no chest or expanded storage there");
        }
        return storage;
    }

    /**
     * MATERIAL N [NAME] from parts[from]: N items in stacks of at most the material's stack size,
     * named NAME (the rest of the line) when given.
     */
    private List<ItemStack> stacks(String[] parts, int from) {
        ItemStack prototype = new ItemStack(material(arg(parts, from, "MATERIAL N [NAME]")));
        // Words after the count form the display name joined by single spaces, so "STONE 130 Big
        // Rock" names every stack "Big Rock".
        if (parts.length > from + 2) {
            ItemMeta meta = prototype.getItemMeta();
            meta.setDisplayName(String.join(" ", Arrays.copyOfRange(parts, from + 2, parts.length)));
            prototype.setItemMeta(meta);
        }
        List<ItemStack> stacks = new ArrayList<>();
        // With a stack size of 64, a count of 130 gives stacks of 64, 64 and 2. A count of zero or
        // less gives no stacks.
        for (int remaining = number(parts, from + 1); remaining > 0; remaining -= prototype.getMaxStackSize()) {
            ItemStack stack = prototype.clone();
            stack.setAmount(Math.min(remaining, prototype.getMaxStackSize()));
            stacks.add(stack);
        }
        return stacks;
    }

    private RecipeChoice choice(String materials) {
        List<Material> choices = new ArrayList<>();
        // For example, "COAL|CHARCOAL" gives one choice that accepts either material.
        for (String name : materials.split("\\|")) {
            choices.add(material(name));
        }
        return new RecipeChoice.MaterialChoice(choices);
    }

    private Location location(String[] parts) {
        // Block coordinates come from places 1 to 3, so every verb that takes a location reads
        // them there.
        return new Location(world(), number(parts, 1), number(parts, 2), number(parts, 3));
    }

    private World world() {
        return this.server.getWorld();
    }

    private static String commandText(String line, String verb) {
        // This works because the verb was matched case-insensitively with exactly its own length,
        // so "console /say hi" gives "say hi".
        String text = line.stripLeading().substring(verb.length()).stripLeading();
        return text.startsWith("/") ? text.substring(1) : text;
    }

    private static NamespacedKey key(String raw) {
        String[] parts = raw.split(":", 2);
        // A key without a colon goes to the minecraft namespace, so "bread" becomes
        // minecraft:bread.
        return parts.length == 2 ? new NamespacedKey(parts[0], parts[1]) : new NamespacedKey("minecraft", raw);
    }

    private static Material material(String name) {
        try {
            // Case-insensitive, so "oak_log" and "OAK_LOG" both work. The rethrow gives run a
            // readable message.
            return Material.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("unknown material " + name);
        }
    }

    private static boolean onOff(String value) {
        if (!value.equals("on") && !value.equals("off")) {
            throw new IllegalArgumentException("say on or off, not " + value);
        }
        // Only lowercase "on" and "off" are accepted.
        return value.equals("on");
    }

    private static int number(String[] parts, int index) {
        // A missing argument fails in arg before parsing. Text that is not a number throws
        // NumberFormatException, which run reports as not a whole number.
        return Integer.parseInt(arg(parts, index, "a number in place " + index));
    }

    private static String arg(String[] parts, int index, String usage) {
        if (index >= parts.length) {
            throw new IllegalArgumentException("missing argument; usage: " + usage);
        }
        return parts[index];
    }
}
