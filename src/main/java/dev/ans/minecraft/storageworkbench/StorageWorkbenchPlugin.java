/*
 * Lets players craft at a crafting table with ingredients pulled from chests around it. There are
 * two paths. The first is a 54-slot menu, opened by sneak-right-clicking a table or with the open
 * subcommand, that lists every recipe craftable from the player's inventory plus nearby storage;
 * clicking a recipe takes the ingredients out directly and hands over the result. The second works
 * inside a normal workbench: a recipe-book click fills the grid with chest items tagged with a
 * per-session UUID in persistent data. Tagged items are locked against moving or dropping and are
 * sent back to storage, then to the player, on close, quit, reload or disable. Both paths share a
 * BorrowSession snapshot of storage locations and an optional reflective bridge to an external
 * storage plugin.
 */
package dev.ans.minecraft.storageworkbench;

import com.destroystokyo.paper.event.player.PlayerRecipeBookClickEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Serves as plugin, event listener, command executor and tab completer at once. All mutable state
 * sits in the per-player maps and configuration fields below. Deferred work is scheduled with
 * runTask or runTaskLater, so that state is read and written from scheduler tasks on the server
 * thread.
 */
public final class StorageWorkbenchPlugin extends JavaPlugin implements Listener {
    /**
     * Workbench top-inventory slots 1 to 9 form the 3x3 grid, and slot 0 is the result slot. The
     * grid is always walked between these two bounds.
     */
    private static final int WORKBENCH_FIRST_GRID_SLOT = 1;
    private static final int WORKBENCH_LAST_GRID_SLOT = 9;
    /**
     * Menu layout: 54 slots make six rows. Slots 0-35 hold recipe buttons, 36-44 hold category
     * buttons, and 45-53 hold controls. The category row starts exactly where the recipe slots
     * end, so raw slots at or above STORAGE_MENU_RECIPE_SLOTS are never read as recipes.
     */
    private static final int STORAGE_MENU_SIZE = 54;
    private static final int STORAGE_MENU_RECIPE_SLOTS = 36;
    private static final int STORAGE_MENU_CATEGORY_START_SLOT = 36;
    private static final int STORAGE_MENU_PREVIOUS_SLOT = 45;
    private static final int STORAGE_MENU_NEXT_SLOT = 46;
    private static final int STORAGE_MENU_SORT_SLOT = 47;
    private static final int STORAGE_MENU_REFRESH_SLOT = 48;
    private static final int STORAGE_MENU_INFO_SLOT = 49;
    private static final int STORAGE_MENU_MAX_MODE_SLOT = 50;
    private static final int STORAGE_MENU_HELP_SLOT = 53;
    private static final String USE_PERMISSION = "storageworkbench.use";
    private static final String ADMIN_PERMISSION = "storageworkbench.admin";
    /**
     * Upper bound for each of the six range directions. It is enforced by parseRange for commands
     * and by clampRange for values read from config.
     */
    private static final int MAX_DIRECTION_RANGE = 32;
    /**
     * Highlight colour is chosen per player from this table by UUID hash, so the same player
     * always sees the same colour.
     */
    private static final Color[] HIGHLIGHT_COLORS = {
        Color.AQUA,
        Color.LIME,
        Color.ORANGE,
        Color.FUCHSIA,
        Color.YELLOW,
        Color.RED,
        Color.BLUE,
        Color.WHITE
    };

    /**
     * Persistent-data key that marks a borrowed stack. Its string value is the owning session's
     * UUID. It is created in onEnable before any tag is read or written.
     */
    private NamespacedKey borrowedSessionKey;
    /**
     * Holds only non-empty sessions, because every put is guarded by isEmpty. Entries are removed
     * in cleanupBorrowedItems, and that removal is how a session ends.
     */
    private final Map<UUID, BorrowSession> sessionsByPlayer = new HashMap<>();
    /**
     * The repeating highlight task per player, kept in step with highlightSessionsByPlayer by
     * startChestHighlightLoop and stopChestHighlight.
     */
    private final Map<UUID, BukkitTask> highlightTasksByPlayer = new HashMap<>();
    /**
     * The session id that each running highlight task belongs to. The deferred close handler
     * compares it with the closing menu's session.
     */
    private final Map<UUID, UUID> highlightSessionsByPlayer = new HashMap<>();
    /**
     * Settings below are filled by reloadLocalConfig, each clamped to its allowed range.
     */
    private boolean enabled;
    private WorkbenchRange storageRange;
    private int maxMakeAllPerSlot;
    private boolean recipeBookPreviewEnabled;
    private int recipeBookPreviewMaxStacks;
    private boolean storageMenuEnabled;
    private boolean highlightChestsEnabled;
    private int highlightBatchSize;
    private int highlightTicksBetweenBatches;
    private int highlightRefreshTicks;
    private boolean borrowCustomChestItems;
    private boolean debugLogging;
    /**
     * Starts unavailable and is replaced on enable and reload. expandedChestsBridge() also retries
     * creation lazily while it reports unavailable.
     */
    private ExpandedChestsBridge expandedChestsBridge = ExpandedChestsBridge.unavailable();

    @Override
    public void onEnable() {
        // Writes the bundled default config only if no config file exists yet, so
        // reloadLocalConfig has a file to read.
        saveDefaultConfig();
        // The key must exist before registerEvents, because every handler may check borrowed tags.
        borrowedSessionKey = new NamespacedKey(this, "borrowed_session");

        // Config is loaded before events are registered, so no handler runs with unset range or
        // flags.
        reloadLocalConfig();
        refreshExpandedChestsBridge();
        Bukkit.getPluginManager().registerEvents(this, this);

        // getCommand returns null when the command is not declared in the plugin description; the
        // listeners still work without it.
        PluginCommand command = getCommand("storageworkbench");
        if (command != null) {
            command.setExecutor(this);
            command.setTabCompleter(this);
        }
    }

    @Override
    public void onDisable() {
        // Repeating highlight tasks are cancelled first so none fires while items are being
        // returned.
        for (BukkitTask task : highlightTasksByPlayer.values()) {
            task.cancel();
        }
        highlightTasksByPlayer.clear();
        highlightSessionsByPlayer.clear();

        // A null fallback location makes each return go to the session's workbench or, with no
        // session, the player's own position.
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            cleanupBorrowedItems(onlinePlayer, null);
        }
        sessionsByPlayer.clear();
    }

    /**
     * Sneak-right-click on a crafting table opens the storage menu instead of the vanilla
     * workbench, which is why the event is cancelled. Leftover borrowed items from earlier
     * sessions are returned first, and the chest highlight starts with the menu.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onWorkbenchInteract(PlayerInteractEvent event) {
        if (!this.enabled || !this.storageMenuEnabled || event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Player player = event.getPlayer();
        if (!player.hasPermission(USE_PERMISSION)) {
            return;
        }

        Block block = event.getClickedBlock();
        if (block == null || block.getType() != Material.CRAFTING_TABLE || !player.isSneaking()) {
            return;
        }

        event.setCancelled(true);
        cleanupBorrowedItems(player, block.getLocation());
        openStorageCraftingMenu(player, block.getLocation(), 0, true);
    }

    /**
     * Recipe-book preview path: when a block-backed workbench opens, chest stacks can be lent into
     * the player's inventory so the recipe book shows them as available.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!this.enabled || event.getView().getType() != InventoryType.WORKBENCH || !(event.getPlayer() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getPlayer();
        if (!player.hasPermission(USE_PERMISSION)) {
            return;
        }

        // getLocation is null for inventories with no block behind them, so virtual workbenches
        // are ignored.
        Location workbenchLocation = event.getInventory().getLocation();
        if (workbenchLocation == null || workbenchLocation.getWorld() == null) {
            return;
        }

        // Work is deferred one tick, and the player must still be online and viewing a workbench
        // at the same block by then. Otherwise items would be lent to a view that is already
        // closed or was replaced.
        Bukkit.getScheduler().runTask(
            this,
            () -> {
                if (!player.isOnline()) {
                    return;
                }

                InventoryView currentView = player.getOpenInventory();
                if (currentView.getType() != InventoryType.WORKBENCH) {
                    return;
                }

                Location currentLocation = currentView.getTopInventory().getLocation();
                if (!sameBlock(workbenchLocation, currentLocation)) {
                    return;
                }

                cleanupBorrowedItems(player, workbenchLocation);
                // A fresh session always replaces any old one here, since cleanupBorrowedItems has
                // just removed it. It is stored only when storage exists nearby.
                BorrowSession session = createBorrowSession(workbenchLocation);
                if (!session.isEmpty()) {
                    this.sessionsByPlayer.put(player.getUniqueId(), session);
                }
                // Returns 0 unless preview mode is on. reloadLocalConfig allows preview mode only
                // while the storage menu is disabled.
                int borrowedStacks = borrowRecipeBookPreviewStacks(player, session);
                if (borrowedStacks > 0) {
                    player.updateInventory();
                    debug("Borrowed " + borrowedStacks + " preview stack(s) for " + player.getName() + " at " + formatLocation(workbenchLocation));
                }
            }
        );
    }

    /**
     * Intercepts recipe-book clicks in a workbench. Vanilla handling is replaced only when the
     * recipe needs storage items. In that case the grid is cleared and refilled with a plan that
     * mixes player items and tagged chest items.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onRecipeBookClick(PlayerRecipeBookClickEvent event) {
        if (!this.enabled) {
            return;
        }

        Player player = event.getPlayer();
        if (!player.hasPermission(USE_PERMISSION)) {
            return;
        }

        InventoryView view = player.getOpenInventory();
        if (view.getType() != InventoryType.WORKBENCH) {
            return;
        }

        Location workbenchLocation = view.getTopInventory().getLocation();
        if (workbenchLocation == null || workbenchLocation.getWorld() == null) {
            return;
        }

        // Only shaped and shapeless recipes give a pattern; anything else, or an empty ingredient
        // list, falls back to vanilla behaviour.
        CraftingPattern pattern = getPattern(event.getRecipe());
        if (pattern == null || pattern.ingredients().isEmpty()) {
            return;
        }

        // Reusing the session at the same table keeps previously lent items, tagged with this
        // session id, usable as storage sources.
        BorrowSession session = getOrCreateSession(player, workbenchLocation);

        // This first plan only decides whether storage is needed. If the player's own items fill
        // every slot, no placement is STORAGE and the event is left for vanilla.
        CraftPlan firstPlan = buildCraftPlan(player, session, pattern, event.isMakeAll());
        if (firstPlan == null || !firstPlan.hasBorrowedItems()) {
            return;
        }

        event.setCancelled(true);
        // Clearing the grid moves items back into the player inventory or chests, which changes
        // the sources, so the plan is built again afterwards.
        clearCraftingGrid(player, view, session);

        CraftPlan plan = buildCraftPlan(player, session, pattern, event.isMakeAll());
        if (plan == null) {
            debug("Recipe became unavailable while preparing " + event.getRecipe());
            return;
        }

        // If any placement cannot be extracted, the grid stacks already placed are rolled back
        // first. Then every tagged stack the player holds is returned and the session is dropped.
        if (!placePlanInCraftingGrid(player, view, plan, session)) {
            cleanupBorrowedItems(player, workbenchLocation);
            getLogger().warning("Failed to place storage-backed recipe for " + player.getName() + "; returned borrowed leftovers.");
            return;
        }

        player.updateInventory();
        debug("Prepared storage-backed recipe for " + player.getName() + " at " + formatLocation(workbenchLocation));
    }

    /**
     * ignoreCancelled is off, so menu clicks are always cancelled and nothing can be taken out of
     * the menu. Clicks on or with a borrowed stack are cancelled so tagged items stay where
     * cleanup looks for them.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        Inventory topInventory = event.getView().getTopInventory();
        if (topInventory.getHolder() instanceof StorageMenuHolder) {
            event.setCancelled(true);
            StorageMenuHolder holder = (StorageMenuHolder) topInventory.getHolder();
            handleStorageMenuClick(
                (Player) event.getWhoClicked(),
                holder,
                event.getRawSlot(),
                topInventory.getSize(),
                event.isLeftClick(),
                event.isShiftClick()
            );
            return;
        }

        // Both the clicked slot and the cursor are checked, so a borrowed stack can neither be
        // picked up nor placed elsewhere.
        if (hasBorrowedTag(event.getCurrentItem()) || hasBorrowedTag(event.getCursor())) {
            event.setCancelled(true);
        }
    }

    /**
     * Any drag over the menu is cancelled, as is any drag that starts with a borrowed stack on the
     * cursor.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        Inventory topInventory = event.getView().getTopInventory();
        if (topInventory.getHolder() instanceof StorageMenuHolder) {
            event.setCancelled(true);
            return;
        }

        if (hasBorrowedTag(event.getOldCursor())) {
            event.setCancelled(true);
        }
    }

    /**
     * Stops a borrowed stack from becoming a dropped item entity, which cleanupBorrowedItems never
     * scans.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemDrop(PlayerDropItemEvent event) {
        Item dropped = event.getItemDrop();
        if (hasBorrowedTag(dropped.getItemStack())) {
            event.setCancelled(true);
        }
    }

    /**
     * Menu navigation reopens a new inventory, which fires a close event for the old one. The
     * highlight check therefore waits a tick and stops only if the player is no longer viewing a
     * menu with the same session. The highlight must also still belong to that session, since a
     * refresh starts a new one.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player) {
            Player player = (Player) event.getPlayer();
            if (event.getInventory().getHolder() instanceof StorageMenuHolder) {
                StorageMenuHolder closedHolder = (StorageMenuHolder) event.getInventory().getHolder();
                UUID closingSessionId = closedHolder.session().sessionId();
                Bukkit.getScheduler().runTask(
                    this,
                    () -> {
                        UUID activeSessionId = this.highlightSessionsByPlayer.get(player.getUniqueId());
                        if (closingSessionId.equals(activeSessionId) && !isViewingStorageMenu(player, closingSessionId)) {
                            stopChestHighlight(player.getUniqueId());
                        }
                    }
                );
            }

            // Runs for every inventory close, including the menu. The closed inventory's location
            // serves as the return point only when the player has no stored session.
            cleanupBorrowedItems(player, event.getInventory().getLocation());
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // The highlight task is stopped before items are returned so it cannot fire for a player
        // who has left.
        stopChestHighlight(event.getPlayer().getUniqueId());
        cleanupBorrowedItems(event.getPlayer(), null);
    }

    /**
     * open needs only the use permission and is checked before the admin gate. Every other
     * subcommand needs admin, and no arguments means status.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("storageworkbench")) {
            return false;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("open")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("StorageWorkbench: only players can use this command.");
                return true;
            }
            if (!sender.hasPermission(USE_PERMISSION)) {
                sender.sendMessage("StorageWorkbench: no permission.");
                return true;
            }

            Player player = (Player) sender;
            openStorageCraftingMenuFromCommand(player);
            return true;
        }

        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            sender.sendMessage("StorageWorkbench: no permission.");
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("status")) {
            sendStatus(sender);
            return true;
        }

        String subcommand = args[0].toLowerCase(Locale.ROOT);
        if (subcommand.equals("reload")) {
            // Borrowed items are returned before the config is re-read, since a new range or flags
            // could change where they would go back.
            cleanupAllBorrowedItems();
            reloadLocalConfig();
            sender.sendMessage("StorageWorkbench reloaded. Current range: " + this.storageRange.describe());
            return true;
        }
        if (subcommand.equals("range")) {
            return handleRangeCommand(sender, args);
        }

        sender.sendMessage("Usage: /" + label + " open | status | reload | range");
        return true;
    }

    /**
     * Users without admin rights are offered only open. Deeper arguments are completed only for
     * admins, following the same shape as handleRangeCommand.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!command.getName().equalsIgnoreCase("storageworkbench")) {
            return Collections.emptyList();
        }

        if (args.length == 1) {
            List<String> options = sender.hasPermission(ADMIN_PERMISSION)
                ? List.of("open", "status", "reload", "range")
                : List.of("open");
            return matching(args[0], options);
        }

        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            return Collections.emptyList();
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("range")) {
            return matching(args[1], List.of("show", "default", "horizontal", "set"));
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("range") && args[1].equalsIgnoreCase("set")) {
            return matching(args[2], List.of("north", "south", "east", "west", "up", "down"));
        }

        if ((args.length == 3 && args[0].equalsIgnoreCase("range") && args[1].equalsIgnoreCase("horizontal"))
            || (args.length == 4 && args[0].equalsIgnoreCase("range") && args[1].equalsIgnoreCase("set"))) {
            // These numbers are only suggestions. parseRange accepts any whole number from 0 to
            // MAX_DIRECTION_RANGE.
            return matching(args[args.length - 1], List.of("0", "1", "2", "3", "4", "5", "8", "10", "16"));
        }

        return Collections.emptyList();
    }

    /**
     * Range changes apply to sessions created afterwards. Sessions already made keep the
     * WorkbenchRange copy they were built with.
     */
    private boolean handleRangeCommand(CommandSender sender, String[] args) {
        if (args.length == 1 || args[1].equalsIgnoreCase("show")) {
            sender.sendMessage("StorageWorkbench range: " + this.storageRange.describe());
            sender.sendMessage("Horizontal directions use world axes: north/south/east/west. Diagonals inside the rectangle are included.");
            return true;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        if (action.equals("default")) {
            // Matches the defaults in ensureConfigDefaults and loadStorageRange: five blocks each
            // way horizontally, five up and none down.
            saveStorageRange(new WorkbenchRange(5, 5, 5, 5, 5, 0));
            sender.sendMessage("StorageWorkbench range reset: " + this.storageRange.describe());
            return true;
        }

        if (action.equals("horizontal")) {
            if (args.length != 3) {
                sender.sendMessage("Usage: /storageworkbench range horizontal <blocks>");
                return true;
            }

            Integer blocks = parseRange(args[2], sender);
            if (blocks == null) {
                return true;
            }

            // Sets all four horizontal directions to one value and keeps the current up and down.
            saveStorageRange(new WorkbenchRange(blocks, blocks, blocks, blocks, this.storageRange.up(), this.storageRange.down()));
            sender.sendMessage("StorageWorkbench range updated: " + this.storageRange.describe());
            return true;
        }

        if (action.equals("set")) {
            if (args.length != 4) {
                sender.sendMessage("Usage: /storageworkbench range set <north|south|east|west|up|down> <blocks>");
                return true;
            }

            String direction = args[2].toLowerCase(Locale.ROOT);
            Integer blocks = parseRange(args[3], sender);
            if (blocks == null) {
                return true;
            }

            // with() also accepts single-letter forms and returns null for anything else, which is
            // reported as an unknown direction.
            WorkbenchRange updated = this.storageRange.with(direction, blocks);
            if (updated == null) {
                sender.sendMessage("Unknown direction: " + args[2] + ". Use north, south, east, west, up, or down.");
                return true;
            }

            saveStorageRange(updated);
            sender.sendMessage("StorageWorkbench range updated: " + this.storageRange.describe());
            return true;
        }

        sender.sendMessage("Usage: /storageworkbench range show | default | horizontal <blocks> | set <direction> <blocks>");
        return true;
    }

    /**
     * Returns null after sending the reason, for example "40" is out of range and "abc" is not a
     * whole number. Callers stop on null without a second message.
     */
    private Integer parseRange(String raw, CommandSender sender) {
        try {
            int value = Integer.parseInt(raw);
            if (value < 0 || value > MAX_DIRECTION_RANGE) {
                sender.sendMessage("Range must be between 0 and " + MAX_DIRECTION_RANGE + " blocks.");
                return null;
            }
            return value;
        } catch (NumberFormatException ex) {
            sender.sendMessage("Range must be a whole number.");
            return null;
        }
    }

    /**
     * The in-memory range and all six config keys are updated together and saved, so a later
     * reload reads the same values.
     */
    private void saveStorageRange(WorkbenchRange range) {
        this.storageRange = range;
        getConfig().set("storage-range.north", range.north());
        getConfig().set("storage-range.south", range.south());
        getConfig().set("storage-range.east", range.east());
        getConfig().set("storage-range.west", range.west());
        getConfig().set("storage-range.up", range.up());
        getConfig().set("storage-range.down", range.down());
        saveConfig();
    }

    private void sendStatus(CommandSender sender) {
        PluginDescriptionFile description = getDescription();
        sender.sendMessage("StorageWorkbench " + description.getVersion() + ": " + (this.enabled ? "enabled" : "disabled"));
        sender.sendMessage("Range: " + this.storageRange.describe());
        sender.sendMessage("Active crafting sessions: " + this.sessionsByPlayer.size());
        // Calling the accessor rather than the field may re-create the bridge if the external
        // plugin was enabled after this one.
        sender.sendMessage("ExpandedChests integration: " + expandedChestsBridge().available());

        if (sender instanceof Player) {
            sendTargetWorkbenchStatus((Player) sender);
        }
    }

    /**
     * Builds a throwaway session for the table the admin is looking at, without storing it, and
     * counts bridged slots including custom items.
     */
    private void sendTargetWorkbenchStatus(Player player) {
        Block target = player.getTargetBlockExact(6);
        if (target == null || target.getType() != Material.CRAFTING_TABLE) {
            return;
        }

        BorrowSession session = createBorrowSession(target.getLocation());
        int expandedItemSlots = expandedChestsBridge().findStorageSlots(session, true).size();
        player.sendMessage(
            "Target crafting table storage: "
                + session.chestLocations().size()
                + " vanilla chest block(s), "
                + session.expandedChestLocations().size()
                + " expanded chest(s), "
                + expandedItemSlots
                + " expanded item slot(s)."
        );
    }

    /**
     * Lower-cases the typed prefix and keeps options that start with it. An empty prefix returns
     * every option.
     */
    private List<String> matching(String prefix, List<String> options) {
        String normalizedPrefix = prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.startsWith(normalizedPrefix)) {
                matches.add(option);
            }
        }
        return matches;
    }

    /**
     * Returns borrowed stacks for every online player, each to its session's workbench or the
     * player's location.
     */
    private void cleanupAllBorrowedItems() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            cleanupBorrowedItems(player, null);
        }
    }

    /**
     * Reads every setting with a default and clamps it to its range. For example,
     * max-make-all-per-slot 100 becomes 64 and 0 becomes 1. Preview mode is forced off while the
     * storage menu is on, so only one of the two lending modes runs. The bridge is recreated last.
     */
    private void reloadLocalConfig() {
        reloadConfig();
        ensureConfigDefaults();

        this.enabled = getConfig().getBoolean("enabled", true);
        this.storageRange = loadStorageRange();
        this.maxMakeAllPerSlot = Math.max(1, Math.min(64, getConfig().getInt("max-make-all-per-slot", 64)));
        this.storageMenuEnabled = getConfig().getBoolean("storage-menu-enabled", true);
        this.recipeBookPreviewEnabled = !this.storageMenuEnabled && getConfig().getBoolean("recipe-book-preview-enabled", false);
        this.recipeBookPreviewMaxStacks = Math.max(0, Math.min(36, getConfig().getInt("recipe-book-preview-max-stacks", 27)));
        this.highlightChestsEnabled = getConfig().getBoolean("highlight-chests-enabled", true);
        this.highlightBatchSize = Math.max(1, Math.min(64, getConfig().getInt("highlight-batch-size", 12)));
        this.highlightTicksBetweenBatches = Math.max(1, Math.min(20, getConfig().getInt("highlight-ticks-between-batches", 2)));
        this.highlightRefreshTicks = Math.max(5, Math.min(100, getConfig().getInt("highlight-refresh-ticks", 20)));
        this.borrowCustomChestItems = getConfig().getBoolean("borrow-custom-chest-items", false);
        this.debugLogging = getConfig().getBoolean("debug-logging", false);
        refreshExpandedChestsBridge();
    }

    private void refreshExpandedChestsBridge() {
        this.expandedChestsBridge = ExpandedChestsBridge.create();
    }

    private ExpandedChestsBridge expandedChestsBridge() {
        if (!this.expandedChestsBridge.available()) {
            refreshExpandedChestsBridge();
        }
        return this.expandedChestsBridge;
    }

    /**
     * setDefault is called before the OR on each line so it runs for every key; written the other
     * way round, short-circuiting would skip keys after the first addition. The config is saved
     * only if a key was actually added.
     */
    private void ensureConfigDefaults() {
        boolean changed = false;
        changed = setDefault("enabled", true) || changed;
        changed = setDefault("storage-range.north", 5) || changed;
        changed = setDefault("storage-range.south", 5) || changed;
        changed = setDefault("storage-range.east", 5) || changed;
        changed = setDefault("storage-range.west", 5) || changed;
        changed = setDefault("storage-range.up", 5) || changed;
        changed = setDefault("storage-range.down", 0) || changed;
        changed = setDefault("max-make-all-per-slot", 64) || changed;
        changed = setDefault("recipe-book-preview-enabled", false) || changed;
        changed = setDefault("recipe-book-preview-max-stacks", 27) || changed;
        changed = setDefault("storage-menu-enabled", true) || changed;
        changed = setDefault("highlight-chests-enabled", true) || changed;
        changed = setDefault("highlight-batch-size", 12) || changed;
        changed = setDefault("highlight-ticks-between-batches", 2) || changed;
        changed = setDefault("highlight-refresh-ticks", 20) || changed;
        changed = setDefault("borrow-custom-chest-items", false) || changed;
        changed = setDefault("debug-logging", false) || changed;

        if (changed) {
            saveConfig();
        }
    }

    /**
     * Adds a value only for a missing path and reports whether it did, leaving existing user
     * values untouched.
     */
    private boolean setDefault(String path, Object value) {
        if (getConfig().contains(path)) {
            return false;
        }

        getConfig().set(path, value);
        return true;
    }

    /**
     * Each direction is clamped separately, for example -3 becomes 0 and 50 becomes
     * MAX_DIRECTION_RANGE.
     */
    private WorkbenchRange loadStorageRange() {
        return new WorkbenchRange(
            clampRange(getConfig().getInt("storage-range.north", 5)),
            clampRange(getConfig().getInt("storage-range.south", 5)),
            clampRange(getConfig().getInt("storage-range.east", 5)),
            clampRange(getConfig().getInt("storage-range.west", 5)),
            clampRange(getConfig().getInt("storage-range.up", 5)),
            clampRange(getConfig().getInt("storage-range.down", 0))
        );
    }

    private int clampRange(int value) {
        return Math.max(0, Math.min(MAX_DIRECTION_RANGE, value));
    }

    /**
     * Looks up the recipe by key and turns shaped or shapeless recipes into grid placements. Any
     * other recipe type yields null, and callers skip it.
     */
    private CraftingPattern getPattern(NamespacedKey recipeKey) {
        Recipe recipe = Bukkit.getRecipe(recipeKey);
        if (recipe instanceof ShapedRecipe) {
            return getShapedPattern((ShapedRecipe) recipe);
        }
        if (recipe instanceof ShapelessRecipe) {
            return getShapelessPattern((ShapelessRecipe) recipe);
        }
        return null;
    }

    /**
     * Maps each filled shape cell to grid slot 1 + row*3 + column. For example, row 1, column 2
     * gives slot 6. Smaller shapes stay anchored at the top-left corner, and spaces or keys
     * without a choice are skipped.
     */
    private CraftingPattern getShapedPattern(ShapedRecipe recipe) {
        Map<Character, RecipeChoice> choices = recipe.getChoiceMap();
        String[] shape = recipe.getShape();
        List<IngredientSlot> ingredients = new ArrayList<>();

        for (int row = 0; row < shape.length && row < 3; row++) {
            String line = shape[row];
            for (int column = 0; column < line.length() && column < 3; column++) {
                char key = line.charAt(column);
                if (key == ' ') {
                    continue;
                }

                RecipeChoice choice = choices.get(key);
                if (choice != null) {
                    ingredients.add(new IngredientSlot(WORKBENCH_FIRST_GRID_SLOT + row * 3 + column, choice));
                }
            }
        }

        return new CraftingPattern(ingredients);
    }

    /**
     * Shapeless ingredients fill grid slots 1 upward in list order, at most nine of them.
     */
    private CraftingPattern getShapelessPattern(ShapelessRecipe recipe) {
        List<IngredientSlot> ingredients = new ArrayList<>();
        List<RecipeChoice> choices = recipe.getChoiceList();

        for (int i = 0; i < choices.size() && i < 9; i++) {
            RecipeChoice choice = choices.get(i);
            if (choice != null) {
                ingredients.add(new IngredientSlot(WORKBENCH_FIRST_GRID_SLOT + i, choice));
            }
        }

        return new CraftingPattern(ingredients);
    }

    /**
     * Same entry as sneak-clicking, but the table is the block targeted within six blocks.
     */
    private void openStorageCraftingMenuFromCommand(Player player) {
        Block target = player.getTargetBlockExact(6);
        if (target == null || target.getType() != Material.CRAFTING_TABLE) {
            player.sendMessage("Look at a crafting table within 6 blocks, or sneak-right-click it.");
            return;
        }

        cleanupBorrowedItems(player, target.getLocation());
        openStorageCraftingMenu(player, target.getLocation(), 0, true);
    }

    private void openStorageCraftingMenu(Player player, Location workbenchLocation, int requestedPage) {
        openStorageCraftingMenu(player, workbenchLocation, requestedPage, false);
    }

    private void openStorageCraftingMenu(Player player, Location workbenchLocation, int requestedPage, boolean showHighlight) {
        BorrowSession session = createBorrowSession(workbenchLocation);
        openStorageCraftingMenu(player, session, requestedPage, showHighlight, RecipeCategory.ALL, SortMode.NAME, false);
    }

    /**
     * Every menu change goes through here and builds a new holder and inventory. The highlight
     * starts only when asked, that is on first open and refresh. With 80 recipes maxPage is 79/36
     * = 2, so a requested page 5 becomes 2; with none, integer division of -1 by 36 gives 0, so
     * page 0 is still valid.
     */
    private void openStorageCraftingMenu(Player player, BorrowSession session, int requestedPage, boolean startHighlight, RecipeCategory category, SortMode sortMode, boolean maxMode) {
        if (!this.storageMenuEnabled) {
            player.sendMessage("Storage crafting menu is disabled.");
            return;
        }

        if (startHighlight) {
            startChestHighlightLoop(player, session);
        }
        List<MenuRecipe> recipes = findCraftableMenuRecipes(player, session, category, sortMode);
        int maxPage = Math.max(0, (recipes.size() - 1) / STORAGE_MENU_RECIPE_SLOTS);
        int page = Math.max(0, Math.min(requestedPage, maxPage));

        // The holder is created first and given the inventory afterwards, because createInventory
        // needs the holder.
        StorageMenuHolder holder = new StorageMenuHolder(player.getUniqueId(), session, recipes, page, category, sortMode, maxMode);
        Inventory inventory = Bukkit.createInventory(holder, STORAGE_MENU_SIZE, "Storage Crafting");
        holder.setInventory(inventory);
        populateStorageMenu(inventory, holder);
        player.openInventory(inventory);
    }

    /**
     * Scans every server recipe against the player inventory plus all nearby storage, custom items
     * included. Patterns whose choices are all plain material lists are checked against
     * per-material totals; others are simulated against real stacks. The result is filtered by
     * category, given a craft-count estimate and sorted.
     */
    private List<MenuRecipe> findCraftableMenuRecipes(Player player, BorrowSession session, RecipeCategory selectedCategory, SortMode sortMode) {
        List<AvailableStack> sources = new ArrayList<>();
        sources.addAll(collectPlayerSources(player, session));
        sources.addAll(collectDirectStorageSources(session));
        SourceIndex index = SourceIndex.from(sources);

        List<MenuRecipe> recipes = new ArrayList<>();
        Iterator<Recipe> iterator = Bukkit.recipeIterator();

        while (iterator.hasNext()) {
            Recipe recipe = iterator.next();
            NamespacedKey key = getRecipeKey(recipe);
            if (key == null) {
                continue;
            }

            CraftingPattern pattern = getPattern(key);
            if (pattern == null || pattern.ingredients().isEmpty()) {
                continue;
            }

            boolean materialIndexed = usesOnlyMaterialChoices(pattern);
            boolean canCraft = materialIndexed
                ? canCraftFromIndex(pattern, index)
                : simulatePlan(pattern, sources, 1, false, false) != null;
            if (!canCraft) {
                continue;
            }

            ItemStack result = recipe.getResult();
            // Results that are empty or not obtainable as items are never listed.
            if (isEmpty(result) || !result.getType().isItem()) {
                continue;
            }

            RecipeCategory category = categorizeRecipe(result.getType());
            if (selectedCategory != RecipeCategory.ALL && category != selectedCategory) {
                continue;
            }

            String sortName = displayName(result);
            int maxCraftsEstimate = materialIndexed
                ? estimateMaxCraftsFromIndex(pattern, index)
                : estimateMaxCraftsFromSources(pattern, sources, index);
            recipes.add(new MenuRecipe(key, result.clone(), category, maxCraftsEstimate, sortName));
        }

        recipes.sort((left, right) -> sortMenuRecipes(left, right, sortMode));
        return recipes;
    }

    /**
     * True only when every ingredient is a MaterialChoice, the case where per-material totals are
     * enough to decide craftability.
     */
    private boolean usesOnlyMaterialChoices(CraftingPattern pattern) {
        for (IngredientSlot ingredient : pattern.ingredients()) {
            if (!(ingredient.choice() instanceof RecipeChoice.MaterialChoice)) {
                return false;
            }
        }
        return true;
    }

    private NamespacedKey getRecipeKey(Recipe recipe) {
        if (recipe instanceof ShapedRecipe) {
            return ((ShapedRecipe) recipe).getKey();
        }
        if (recipe instanceof ShapelessRecipe) {
            return ((ShapelessRecipe) recipe).getKey();
        }
        return null;
    }

    /**
     * One craft is possible when each ingredient slot can take one item from the totals.
     */
    private boolean canCraftFromIndex(CraftingPattern pattern, SourceIndex index) {
        return canCraftCountFromMaterials(pattern, index.materialAmounts(), 1);
    }

    /**
     * Works on a copy of the totals. Each ingredient slot takes craftCount items of the first
     * acceptable material that still has that many. For example, with three plank slots,
     * craftCount 2 and 5 planks, the totals go 5 to 3 to 1, and the third slot fails.
     */
    private boolean canCraftCountFromMaterials(CraftingPattern pattern, Map<Material, Integer> materialAmounts, int craftCount) {
        Map<Material, Integer> remaining = new HashMap<>(materialAmounts);

        for (IngredientSlot ingredient : pattern.ingredients()) {
            Material selected = chooseIndexedMaterial(ingredient.choice(), remaining, craftCount);
            if (selected == null) {
                return false;
            }

            int newAmount = remaining.get(selected) - craftCount;
            if (newAmount <= 0) {
                remaining.remove(selected);
            } else {
                remaining.put(selected, newAmount);
            }
        }

        return true;
    }

    private Material chooseIndexedMaterial(RecipeChoice choice, Map<Material, Integer> remaining) {
        return chooseIndexedMaterial(choice, remaining, 1);
    }

    /**
     * A MaterialChoice is checked in its own order. Any other choice is tested against a plain
     * one-item stack of each indexed material, so item data is ignored here.
     */
    private Material chooseIndexedMaterial(RecipeChoice choice, Map<Material, Integer> remaining, int requiredAmount) {
        if (choice instanceof RecipeChoice.MaterialChoice) {
            for (Material material : ((RecipeChoice.MaterialChoice) choice).getChoices()) {
                if (remaining.getOrDefault(material, 0) >= requiredAmount) {
                    return material;
                }
            }
            return null;
        }

        for (Material material : remaining.keySet()) {
            if (remaining.getOrDefault(material, 0) >= requiredAmount && choice.test(new ItemStack(material))) {
                return material;
            }
        }
        return null;
    }

    /**
     * Binary search for the largest craft count the totals allow. The upper bound is total items
     * divided by ingredient slots, at least 1. mid rounds up so low = mid always moves. With 10
     * items and 2 slots the search runs between 0 and 5.
     */
    private int estimateMaxCraftsFromIndex(CraftingPattern pattern, SourceIndex index) {
        int upperBound = Math.max(1, totalAvailableItems(index) / Math.max(1, pattern.ingredients().size()));
        int low = 0;
        int high = upperBound;

        while (low < high) {
            int mid = low + ((high - low + 1) / 2);
            if (canCraftCountFromMaterials(pattern, index.materialAmounts(), mid)) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    /**
     * Same search, but each probe simulates a full plan against the actual stacks.
     */
    private int estimateMaxCraftsFromSources(CraftingPattern pattern, List<AvailableStack> sources, SourceIndex index) {
        int upperBound = Math.max(1, totalAvailableItems(index) / Math.max(1, pattern.ingredients().size()));
        return findMaxCrafts(pattern, sources, upperBound);
    }

    /**
     * Rebuilds sources from the current inventories before searching, so repeated max crafting
     * sees what earlier batches used.
     */
    private int findMaxCrafts(Player player, BorrowSession session, CraftingPattern pattern) {
        List<AvailableStack> sources = new ArrayList<>();
        sources.addAll(collectPlayerSources(player, session));
        sources.addAll(collectDirectStorageSources(session));
        SourceIndex index = SourceIndex.from(sources);
        int upperBound = Math.max(1, totalAvailableItems(index) / Math.max(1, pattern.ingredients().size()));
        return findMaxCrafts(pattern, sources, upperBound);
    }

    /**
     * Returns 0 when even one craft fails; each feasible mid raises low and each failure lowers
     * high.
     */
    private int findMaxCrafts(CraftingPattern pattern, List<AvailableStack> sources, int upperBound) {
        int low = 0;
        int high = Math.max(1, upperBound);

        while (low < high) {
            int mid = low + ((high - low + 1) / 2);
            if (simulatePlan(pattern, sources, mid, false, false) != null) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    /**
     * Sums in a long and stops at Integer.MAX_VALUE, so totals from very large storage cannot
     * overflow the bound.
     */
    private int totalAvailableItems(SourceIndex index) {
        long total = 0L;
        for (int amount : index.materialAmounts().values()) {
            total += amount;
            if (total > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
        }
        return (int) total;
    }

    /**
     * Available and Output sort descending by swapping the arguments. Ties fall back to name, then
     * to the recipe key string, so the order is complete and the same on every refresh.
     */
    private int sortMenuRecipes(MenuRecipe left, MenuRecipe right, SortMode sortMode) {
        int compared = switch (sortMode) {
            case NAME -> left.sortName().compareTo(right.sortName());
            case AVAILABLE -> Integer.compare(right.maxCraftsEstimate(), left.maxCraftsEstimate());
            case OUTPUT -> Integer.compare(right.result().getAmount(), left.result().getAmount());
            case CATEGORY -> Integer.compare(left.category().ordinal(), right.category().ordinal());
        };

        if (compared != 0) {
            return compared;
        }

        int byName = left.sortName().compareTo(right.sortName());
        if (byName != 0) {
            return byName;
        }

        return left.recipeKey().asString().compareTo(right.recipeKey().asString());
    }

    /**
     * A custom display name wins over the material name, and both are lower-cased so name sorting
     * ignores case.
     */
    private String displayName(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            return meta.getDisplayName().toLowerCase(Locale.ROOT);
        }
        return prettyMaterialName(stack.getType()).toLowerCase(Locale.ROOT);
    }

    /**
     * Turns an enum name into title case, for example OAK_PLANKS into "Oak Planks". Empty parts
     * from repeated underscores are skipped.
     */
    private String prettyMaterialName(Material material) {
        String[] parts = material.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.toString();
    }

    /**
     * First match wins, so order matters. Edible items go to Food before any name check, and the
     * named groups come before isBlock, so pistons go to Redstone and rails to Transport rather
     * than Building.
     */
    private RecipeCategory categorizeRecipe(Material material) {
        String name = material.name();

        if (material.isEdible()) {
            return RecipeCategory.FOOD;
        }
        if (isRedstoneMaterial(name)) {
            return RecipeCategory.REDSTONE;
        }
        if (isCombatMaterial(name)) {
            return RecipeCategory.COMBAT;
        }
        if (isToolMaterial(name)) {
            return RecipeCategory.TOOLS;
        }
        if (isTransportMaterial(name)) {
            return RecipeCategory.TRANSPORT;
        }
        if (material.isBlock()) {
            return RecipeCategory.BUILDING;
        }
        if (isIngredientMaterial(name)) {
            return RecipeCategory.INGREDIENTS;
        }
        return RecipeCategory.MISC;
    }

    /**
     * Mostly substring matches, so every variant shares a category, for example
     * STONE_PRESSURE_PLATE and any _BUTTON.
     */
    private boolean isRedstoneMaterial(String name) {
        return name.contains("REDSTONE")
            || name.contains("PISTON")
            || name.contains("OBSERVER")
            || name.contains("COMPARATOR")
            || name.contains("REPEATER")
            || name.contains("DISPENSER")
            || name.contains("DROPPER")
            || name.contains("HOPPER")
            || name.contains("DAYLIGHT_DETECTOR")
            || name.contains("TARGET")
            || name.contains("TRIPWIRE")
            || name.contains("SCULK_SENSOR")
            || name.contains("PRESSURE_PLATE")
            || name.contains("LEVER")
            || name.endsWith("_BUTTON");
    }

    /**
     * The _AXE suffix does not match pickaxes, since IRON_PICKAXE ends in KAXE; those fall through
     * to tools. Axes land here because combat is checked before tools.
     */
    private boolean isCombatMaterial(String name) {
        return name.endsWith("_SWORD")
            || name.endsWith("_AXE")
            || name.endsWith("_HELMET")
            || name.endsWith("_CHESTPLATE")
            || name.endsWith("_LEGGINGS")
            || name.endsWith("_BOOTS")
            || name.equals("BOW")
            || name.equals("CROSSBOW")
            || name.equals("SHIELD")
            || name.equals("ARROW")
            || name.equals("SPECTRAL_ARROW")
            || name.equals("MACE")
            || name.equals("TRIDENT");
    }

    private boolean isToolMaterial(String name) {
        return name.endsWith("_PICKAXE")
            || name.endsWith("_SHOVEL")
            || name.endsWith("_HOE")
            || name.equals("SHEARS")
            || name.equals("FLINT_AND_STEEL")
            || name.equals("BRUSH")
            || name.equals("COMPASS")
            || name.equals("CLOCK")
            || name.equals("FISHING_ROD")
            || name.equals("LEAD")
            || name.equals("NAME_TAG");
    }

    /**
     * Substring matches take in every minecart, boat and rail variant.
     */
    private boolean isTransportMaterial(String name) {
        return name.contains("MINECART")
            || name.contains("BOAT")
            || name.contains("RAIL")
            || name.equals("SADDLE")
            || name.equals("ELYTRA");
    }

    private boolean isIngredientMaterial(String name) {
        return name.endsWith("_INGOT")
            || name.endsWith("_NUGGET")
            || name.endsWith("_DYE")
            || name.endsWith("_SHARD")
            || name.endsWith("_TEMPLATE")
            || name.endsWith("_ROD")
            || name.endsWith("_DUST")
            || name.endsWith("_HIDE")
            || name.equals("STICK")
            || name.equals("STRING")
            || name.equals("PAPER")
            || name.equals("BOOK")
            || name.equals("LEATHER")
            || name.equals("BOWL")
            || name.equals("BONE_MEAL")
            || name.equals("BLAZE_POWDER")
            || name.equals("GUNPOWDER")
            || name.equals("FEATHER")
            || name.equals("FLINT")
            || name.equals("CLAY_BALL")
            || name.equals("BRICK")
            || name.equals("NETHER_BRICK")
            || name.equals("QUARTZ")
            || name.equals("AMETHYST_SHARD")
            || name.equals("DIAMOND")
            || name.equals("EMERALD")
            || name.equals("LAPIS_LAZULI")
            || name.equals("COAL")
            || name.equals("CHARCOAL");
    }

    /**
     * Redraws the whole menu from the holder. Recipe buttons start at index page * 36. Categories
     * fill the middle row by ordinal, and the controls take the bottom row. Previous and next show
     * grey panes when there is no page that way.
     */
    private void populateStorageMenu(Inventory inventory, StorageMenuHolder holder) {
        inventory.clear();
        int start = holder.page() * STORAGE_MENU_RECIPE_SLOTS;

        for (int slot = 0; slot < STORAGE_MENU_RECIPE_SLOTS; slot++) {
            int recipeIndex = start + slot;
            if (recipeIndex >= holder.recipes().size()) {
                break;
            }
            inventory.setItem(slot, createRecipeButton(holder.recipes().get(recipeIndex)));
        }

        RecipeCategory[] categories = RecipeCategory.values();
        // The index < 9 cap keeps category buttons inside the middle row; the nine categories fill
        // it exactly.
        for (int index = 0; index < categories.length && index < 9; index++) {
            inventory.setItem(STORAGE_MENU_CATEGORY_START_SLOT + index, createCategoryButton(categories[index], holder.category()));
        }

        if (holder.page() > 0) {
            inventory.setItem(STORAGE_MENU_PREVIOUS_SLOT, namedItem(Material.ARROW, "Page: previous", List.of("Go to the previous recipe page.")));
        } else {
            inventory.setItem(STORAGE_MENU_PREVIOUS_SLOT, namedItem(Material.GRAY_STAINED_GLASS_PANE, "Page: previous", List.of("There is no previous page.")));
        }

        int maxPage = Math.max(0, (holder.recipes().size() - 1) / STORAGE_MENU_RECIPE_SLOTS);
        if (holder.page() < maxPage) {
            inventory.setItem(STORAGE_MENU_NEXT_SLOT, namedItem(Material.ARROW, "Page: next", List.of("Go to the next recipe page.")));
        } else {
            inventory.setItem(STORAGE_MENU_NEXT_SLOT, namedItem(Material.GRAY_STAINED_GLASS_PANE, "Page: next", List.of("There is no next page.")));
        }

        inventory.setItem(STORAGE_MENU_SORT_SLOT, namedItem(holder.sortMode().icon(), "Sort: " + holder.sortMode().displayName(), holder.sortMode().buttonLore()));
        inventory.setItem(STORAGE_MENU_REFRESH_SLOT, namedItem(Material.CLOCK, "Refresh", List.of("Re-scan nearby chests.", "Use after another player changes storage.")));
        inventory.setItem(
            STORAGE_MENU_INFO_SLOT,
            namedItem(
                Material.CRAFTING_TABLE,
                "Storage recipes",
                List.of(
                    "Recipes: " + holder.recipes().size(),
                    "Page: " + (holder.page() + 1) + "/" + (maxPage + 1),
                    "Category: " + holder.category().displayName(),
                    "Sorting: " + holder.sortMode().displayName()
                )
            )
        );
        inventory.setItem(
            STORAGE_MENU_MAX_MODE_SLOT,
            namedItem(
                holder.maxMode() ? Material.LIME_DYE : Material.GRAY_DYE,
                "Max mode: " + (holder.maxMode() ? "ON" : "OFF"),
                List.of(
                    "OFF: recipe click crafts once.",
                    "ON: recipe click crafts maximum.",
                    "Java shortcut: Shift-left click.",
                    "Useful for Bedrock/Xbox controls."
                )
            )
        );
        inventory.setItem(
            STORAGE_MENU_HELP_SLOT,
            namedItem(
                Material.BOOK,
                "Controls",
                List.of(
                    "Top area: craftable recipe results.",
                    "Middle row: category filters.",
                    "Arrow buttons: pages.",
                    "Chest/NameTag/Hopper/Compass: sorting.",
                    "Clock: refresh storage scan.",
                    "Dye: max craft mode."
                )
            )
        );

        // With no recipes a barrier marks the empty list inside the recipe area.
        if (holder.recipes().isEmpty()) {
            inventory.setItem(22, namedItem(Material.BARRIER, "No available storage recipes"));
        }
    }

    /**
     * Works on a clone, so the holder's stored result keeps its original lore. Existing lore is
     * kept and the menu hints are appended.
     */
    private ItemStack createRecipeButton(MenuRecipe recipe) {
        ItemStack item = recipe.result().clone();
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<String> lore = meta.hasLore() && meta.getLore() != null
                ? new ArrayList<>(meta.getLore())
                : new ArrayList<>();
            lore.add("Category: " + recipe.category().displayName());
            lore.add("Available crafts: " + recipe.maxCraftsEstimate());
            lore.add("Ingredients: inventory, then nearby chests.");
            lore.add("Left click: craft one");
            lore.add("Shift-left click: craft max");
            lore.add("Bedrock: use Max mode for max craft.");
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createCategoryButton(RecipeCategory category, RecipeCategory selectedCategory) {
        boolean selected = category == selectedCategory;
        return namedItem(
            category.icon(),
            "Category: " + category.displayName() + (selected ? " (selected)" : ""),
            selected ? List.of(category.description(), "Currently selected.") : List.of(category.description(), "Click to show only this category.")
        );
    }

    private ItemStack namedItem(Material material, String name) {
        return namedItem(material, name, List.of());
    }

    /**
     * Lore is set only when it is non-empty, so the no-lore overload leaves it unset.
     */
    private ItemStack namedItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (!lore.isEmpty()) {
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Handles a cancelled menu click. Clicks from anyone but the owner, or in the player's own
     * inventory (raw slot at or past the menu size), are ignored. Each control reopens the menu
     * with one setting changed. Previous and next on an edge page, and other bottom-row slots,
     * fall through to the recipe-slot bound and do nothing.
     */
    private void handleStorageMenuClick(Player player, StorageMenuHolder holder, int rawSlot, int topInventorySize, boolean leftClick, boolean shiftClick) {
        if (!holder.owner().equals(player.getUniqueId()) || rawSlot < 0 || rawSlot >= topInventorySize) {
            return;
        }

        // The category row is tested first, so slots 36-44 never reach the recipe lookup.
        // Switching category always returns to page 0.
        if (rawSlot >= STORAGE_MENU_CATEGORY_START_SLOT && rawSlot < STORAGE_MENU_CATEGORY_START_SLOT + RecipeCategory.values().length) {
            RecipeCategory category = RecipeCategory.values()[rawSlot - STORAGE_MENU_CATEGORY_START_SLOT];
            openStorageCraftingMenu(player, holder.session(), 0, false, category, holder.sortMode(), holder.maxMode());
            return;
        }

        if (rawSlot == STORAGE_MENU_PREVIOUS_SLOT && holder.page() > 0) {
            openStorageCraftingMenu(player, holder.session(), holder.page() - 1, false, holder.category(), holder.sortMode(), holder.maxMode());
            return;
        }

        int maxPage = Math.max(0, (holder.recipes().size() - 1) / STORAGE_MENU_RECIPE_SLOTS);
        if (rawSlot == STORAGE_MENU_NEXT_SLOT && holder.page() < maxPage) {
            openStorageCraftingMenu(player, holder.session(), holder.page() + 1, false, holder.category(), holder.sortMode(), holder.maxMode());
            return;
        }

        if (rawSlot == STORAGE_MENU_SORT_SLOT) {
            // A new sort order restarts at page 0, because positions from the old order no longer
            // match.
            openStorageCraftingMenu(player, holder.session(), 0, false, holder.category(), holder.sortMode().next(), holder.maxMode());
            return;
        }

        // Refresh is the only control that rescans storage. It makes a new session, and so a new
        // id and a restarted highlight, while keeping page, category, sort and max mode.
        if (rawSlot == STORAGE_MENU_REFRESH_SLOT) {
            BorrowSession refreshedSession = createBorrowSession(holder.session().workbenchLocation());
            openStorageCraftingMenu(player, refreshedSession, holder.page(), true, holder.category(), holder.sortMode(), holder.maxMode());
            return;
        }

        if (rawSlot == STORAGE_MENU_MAX_MODE_SLOT) {
            openStorageCraftingMenu(player, holder.session(), holder.page(), false, holder.category(), holder.sortMode(), !holder.maxMode());
            return;
        }

        if (rawSlot >= STORAGE_MENU_RECIPE_SLOTS) {
            return;
        }

        int recipeIndex = holder.page() * STORAGE_MENU_RECIPE_SLOTS + rawSlot;
        if (recipeIndex < 0 || recipeIndex >= holder.recipes().size()) {
            return;
        }

        MenuRecipe recipe = holder.recipes().get(recipeIndex);
        // Max crafting happens when max mode is on or when the player shift-left-clicks.
        boolean craftMax = holder.maxMode() || (leftClick && shiftClick);
        // The menu is rebuilt after every attempt, successful or not, so counts and availability
        // match storage again.
        if (craftStorageMenuRecipe(player, holder.session(), recipe, craftMax)) {
            openStorageCraftingMenu(player, holder.session(), holder.page(), false, holder.category(), holder.sortMode(), holder.maxMode());
        } else {
            player.sendMessage("That recipe is no longer available from nearby storage.");
            openStorageCraftingMenu(player, holder.session(), holder.page(), false, holder.category(), holder.sortMode(), holder.maxMode());
        }
    }

    /**
     * Looks the recipe up again by key, since it may have been removed after the menu was built.
     * Max mode crafts in batches: it re-measures the possible count after each batch, because
     * returned remainders and results change what is available. It reports success if any batch
     * went through.
     */
    private boolean craftStorageMenuRecipe(Player player, BorrowSession session, MenuRecipe menuRecipe, boolean craftMax) {
        Recipe recipe = Bukkit.getRecipe(menuRecipe.recipeKey());
        if (recipe == null) {
            return false;
        }

        CraftingPattern pattern = getPattern(menuRecipe.recipeKey());
        if (pattern == null) {
            return false;
        }

        if (!craftMax) {
            return craftStorageMenuRecipeBatch(player, session, recipe, pattern, 1);
        }

        int crafted = 0;
        while (true) {
            int craftCount = findMaxCrafts(player, session, pattern);
            if (craftCount <= 0) {
                return crafted > 0;
            }
            if (!craftStorageMenuRecipeBatch(player, session, recipe, pattern, craftCount)) {
                return crafted > 0;
            }
            crafted += craftCount;
        }
    }

    /**
     * Crafts craftCount copies directly, without the workbench grid. Each placement is extracted
     * from its sources; if one fails, earlier extractions go back and nothing is crafted.
     * Remainders are then returned and the player receives the result amount times craftCount, for
     * example 4 per craft times 3 gives 12.
     */
    private boolean craftStorageMenuRecipeBatch(Player player, BorrowSession session, Recipe recipe, CraftingPattern pattern, int craftCount) {
        CraftPlan plan = buildDirectCraftPlan(player, session, pattern, craftCount);
        if (plan == null) {
            return false;
        }

        List<DirectExtractedItem> extractedItems = new ArrayList<>();
        for (GridPlacement placement : plan.placements()) {
            ItemStack extracted = extractPlacement(placement);
            if (extracted == null) {
                rollbackDirectExtracted(player, session, extractedItems);
                return false;
            }
            extractedItems.add(new DirectExtractedItem(placement.sourceType(), extracted));
        }

        returnCraftingRemainders(player, session, extractedItems);
        ItemStack result = recipe.getResult().clone();
        returnRegularItemToPlayer(player, result, (long) result.getAmount() * craftCount);
        return true;
    }

    /**
     * Undoes a failed batch. Storage items go back to nearby chests, with overflow to the player;
     * player items go to the player inventory, not necessarily their original slot.
     */
    private void rollbackDirectExtracted(Player player, BorrowSession session, List<DirectExtractedItem> extractedItems) {
        for (DirectExtractedItem extractedItem : extractedItems) {
            if (extractedItem.sourceType() == SourceType.STORAGE) {
                Map<Integer, ItemStack> remainders = addToNearbyChests(session, session.workbenchLocation(), extractedItem.item());
                for (ItemStack remainder : remainders.values()) {
                    returnRegularItemToPlayer(player, remainder);
                }
                continue;
            }
            returnRegularItemToPlayer(player, extractedItem.item());
        }
    }

    /**
     * Each extracted item that leaves a crafting remainder gives back that many remainder items.
     * Storage-sourced remainders go to chests, and the rest go to the player.
     */
    private void returnCraftingRemainders(Player player, BorrowSession session, List<DirectExtractedItem> extractedItems) {
        for (DirectExtractedItem extractedItem : extractedItems) {
            Material remainderType = extractedItem.item().getType().getCraftingRemainingItem();
            if (remainderType == null || remainderType == Material.AIR) {
                continue;
            }

            ItemStack remainder = new ItemStack(remainderType, extractedItem.item().getAmount());
            if (extractedItem.sourceType() == SourceType.STORAGE) {
                Map<Integer, ItemStack> remainders = addToNearbyChests(session, session.workbenchLocation(), remainder);
                for (ItemStack leftover : remainders.values()) {
                    returnRegularItemToPlayer(player, leftover);
                }
            } else {
                returnRegularItemToPlayer(player, remainder);
            }
        }
    }

    private CraftPlan buildDirectCraftPlan(Player player, BorrowSession session, CraftingPattern pattern) {
        return buildDirectCraftPlan(player, session, pattern, 1);
    }

    /**
     * Menu crafting never places stacks in a grid, so it needs no tag check and no per-slot stack
     * limit; craftCount becomes the amount per ingredient slot.
     */
    private CraftPlan buildDirectCraftPlan(Player player, BorrowSession session, CraftingPattern pattern, int craftCount) {
        List<AvailableStack> sources = new ArrayList<>();
        sources.addAll(collectPlayerSources(player, session));
        sources.addAll(collectDirectStorageSources(session));
        return simulatePlan(pattern, sources, craftCount, false, false);
    }

    /**
     * Plans a fill of the workbench grid. Storage sources here exclude items with crafting
     * remainders, and custom items unless configured. Make-all tries from maxMakeAllPerSlot
     * downward and keeps the first plan that fits. For example, with 64 as the limit and 20 of an
     * ingredient, counts 64 to 21 fail and 20 succeeds.
     */
    private CraftPlan buildCraftPlan(Player player, BorrowSession session, CraftingPattern pattern, boolean makeAll) {
        List<AvailableStack> sources = new ArrayList<>();
        sources.addAll(collectPlayerSources(player, session));
        sources.addAll(collectStorageSources(session));

        int startAmount = makeAll ? this.maxMakeAllPerSlot : 1;
        for (int amountPerSlot = startAmount; amountPerSlot >= 1; amountPerSlot--) {
            CraftPlan plan = simulatePlan(pattern, sources, amountPerSlot, true, true);
            if (plan != null) {
                return plan;
            }

            if (!makeAll) {
                break;
            }
        }

        return null;
    }

    /**
     * Walks the main inventory indices only. Stacks tagged for this session count as STORAGE so
     * they go back to chests; stacks tagged for other sessions are skipped.
     */
    private List<AvailableStack> collectPlayerSources(Player player, BorrowSession session) {
        List<AvailableStack> sources = new ArrayList<>();
        PlayerInventory inventory = player.getInventory();
        ItemStack[] storage = inventory.getStorageContents();

        for (int slot = 0; slot < storage.length; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (isEmpty(stack)) {
                continue;
            }

            if (hasBorrowedTag(stack)) {
                if (belongsToSession(stack, session)) {
                    sources.add(new AvailableStack(inventory, slot, stack.clone(), stack.getAmount(), SourceType.STORAGE));
                }
            } else {
                sources.add(new AvailableStack(inventory, slot, stack.clone(), stack.getAmount(), SourceType.PLAYER));
            }
        }

        return sources;
    }

    /**
     * Vanilla chests contribute untagged stacks that canBorrowFromChest allows, and bridged
     * storage follows the custom-item setting.
     */
    private List<AvailableStack> collectStorageSources(BorrowSession session) {
        List<AvailableStack> sources = new ArrayList<>();
        for (Inventory inventory : resolveChestInventories(session)) {
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (!isUsableSourceStack(stack) || !canBorrowFromChest(stack)) {
                    continue;
                }

                sources.add(new AvailableStack(inventory, slot, stack.clone(), stack.getAmount(), SourceType.STORAGE));
            }
        }

        sources.addAll(collectExpandedStorageSources(session, this.borrowCustomChestItems));
        return sources;
    }

    /**
     * For direct crafting every untagged item-type stack counts, custom items included, in both
     * vanilla chests and bridged storage.
     */
    private List<AvailableStack> collectDirectStorageSources(BorrowSession session) {
        List<AvailableStack> sources = new ArrayList<>();
        for (Inventory inventory : resolveChestInventories(session)) {
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (!isUsableSourceStack(stack) || !stack.getType().isItem()) {
                    continue;
                }
                sources.add(new AvailableStack(inventory, slot, stack.clone(), stack.getAmount(), SourceType.STORAGE));
            }
        }

        sources.addAll(collectExpandedStorageSources(session, true));

        return sources;
    }

    /**
     * Adds only untagged, item-type stacks from the bridge, each keeping its external slot handle
     * for later extraction.
     */
    private List<AvailableStack> collectExpandedStorageSources(BorrowSession session, boolean includeCustomItems) {
        List<AvailableStack> sources = new ArrayList<>();
        ExpandedChestsBridge bridge = expandedChestsBridge();
        for (ExternalStorageSlot slot : bridge.findStorageSlots(session, includeCustomItems)) {
            ItemStack stack = slot.stack();
            if (!isUsableSourceStack(stack) || !stack.getType().isItem()) {
                continue;
            }
            sources.add(AvailableStack.external(slot, stack.clone(), stack.getAmount(), SourceType.STORAGE));
        }
        return sources;
    }

    /**
     * Preview lending: moves stacks from nearby vanilla chests into empty player slots, at most
     * recipeBookPreviewMaxStacks of them, each tagged with the session id. Only one stack per kind
     * of item is lent. Lending stops early once the player inventory has no empty storage slot.
     */
    private int borrowRecipeBookPreviewStacks(Player player, BorrowSession session) {
        if (!this.recipeBookPreviewEnabled || this.recipeBookPreviewMaxStacks <= 0) {
            return 0;
        }

        PlayerInventory playerInventory = player.getInventory();
        List<ItemStack> borrowedPrototypes = new ArrayList<>();
        int borrowedStacks = 0;

        for (Inventory chestInventory : resolveChestInventories(session)) {
            if (borrowedStacks >= this.recipeBookPreviewMaxStacks) {
                break;
            }

            for (int chestSlot = 0; chestSlot < chestInventory.getSize(); chestSlot++) {
                if (borrowedStacks >= this.recipeBookPreviewMaxStacks) {
                    break;
                }

                int playerSlot = firstEmptyStorageSlot(playerInventory);
                if (playerSlot < 0) {
                    return borrowedStacks;
                }

                ItemStack chestStack = chestInventory.getItem(chestSlot);
                if (!isUsableSourceStack(chestStack) || !canBorrowFromChest(chestStack) || alreadyBorrowedPreview(chestStack, borrowedPrototypes)) {
                    continue;
                }

                // At most one full stack is lent; any excess stays in the chest slot with its
                // amount reduced.
                int amount = Math.min(chestStack.getAmount(), chestStack.getMaxStackSize());
                ItemStack borrowed = chestStack.clone();
                borrowed.setAmount(amount);

                int remaining = chestStack.getAmount() - amount;
                if (remaining <= 0) {
                    chestInventory.setItem(chestSlot, null);
                } else {
                    chestStack.setAmount(remaining);
                    chestInventory.setItem(chestSlot, chestStack);
                }

                playerInventory.setItem(playerSlot, tagBorrowedStack(borrowed, session.sessionId()));
                borrowedPrototypes.add(borrowed);
                borrowedStacks++;
            }
        }

        return borrowedStacks;
    }

    /**
     * Fills the main inventory (slots 9 and up) before the hotbar (0-8), so lent items reach the
     * hotbar last. Returns -1 when nothing is empty.
     */
    private int firstEmptyStorageSlot(PlayerInventory inventory) {
        ItemStack[] storage = inventory.getStorageContents();
        for (int slot = 9; slot < storage.length; slot++) {
            if (isEmpty(inventory.getItem(slot))) {
                return slot;
            }
        }

        for (int slot = 0; slot < Math.min(9, storage.length); slot++) {
            if (isEmpty(inventory.getItem(slot))) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * Uses isSimilar, so a stack matching an already lent kind is skipped whatever its amount.
     */
    private boolean alreadyBorrowedPreview(ItemStack candidate, List<ItemStack> borrowedPrototypes) {
        for (ItemStack borrowedPrototype : borrowedPrototypes) {
            if (candidate.isSimilar(borrowedPrototype)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the stored session while the player stays at the same table. Otherwise it returns old
     * borrowed items and starts a new session, stored only if storage exists.
     */
    private BorrowSession getOrCreateSession(Player player, Location workbenchLocation) {
        BorrowSession existing = this.sessionsByPlayer.get(player.getUniqueId());
        if (existing != null && sameBlock(existing.workbenchLocation(), workbenchLocation)) {
            return existing;
        }

        cleanupBorrowedItems(player, workbenchLocation);
        BorrowSession session = createBorrowSession(workbenchLocation);
        if (!session.isEmpty()) {
            this.sessionsByPlayer.put(player.getUniqueId(), session);
        }
        return session;
    }

    /**
     * Snapshots storage locations once, when created; later changes nearby are seen only after a
     * refresh or a new session. The random id marks this session's tagged stacks.
     */
    private BorrowSession createBorrowSession(Location workbenchLocation) {
        ExpandedChestsBridge bridge = expandedChestsBridge();
        return new BorrowSession(
            UUID.randomUUID(),
            copyBlockLocation(workbenchLocation),
            this.storageRange,
            findNearbyChestLocations(workbenchLocation, this.storageRange),
            bridge.findStorageLocations(workbenchLocation, this.storageRange)
        );
    }

    /**
     * Resolves the snapshot into live inventories, skipping positions in unloaded chunks so no
     * chunk is loaded. getBlockInventory returns only this block's half of a double chest, and
     * each half is listed as its own location.
     */
    private List<Inventory> resolveChestInventories(BorrowSession session) {
        List<Inventory> inventories = new ArrayList<>(session.chestLocations().size());
        for (Location location : session.chestLocations()) {
            if (location.getWorld() == null || !location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
                continue;
            }

            BlockState state = location.getBlock().getState();
            if (state instanceof Chest) {
                inventories.add(((Chest) state).getBlockInventory());
            }
        }
        return inventories;
    }

    /**
     * Finds chest tile entities inside the range box around the table. Only loaded chunks are
     * scanned, and only their tile entities rather than every block. floorDiv keeps negatives
     * right: x = -1 is in chunk -1, and a box from x = 9 to 19 covers chunks 0 and 1. Height is
     * clamped to the world, and the max height is exclusive.
     */
    private List<Location> findNearbyChestLocations(Location center, WorkbenchRange range) {
        List<Location> locations = new ArrayList<>();
        Set<String> seenBlocks = new HashSet<>();
        World world = center.getWorld();
        if (world == null) {
            return locations;
        }

        int centerX = center.getBlockX();
        int centerY = center.getBlockY();
        int centerZ = center.getBlockZ();
        int minX = centerX - range.west();
        int maxX = centerX + range.east();
        int minY = Math.max(world.getMinHeight(), centerY - range.down());
        int maxY = Math.min(world.getMaxHeight() - 1, centerY + range.up());
        int minZ = centerZ - range.north();
        int maxZ = centerZ + range.south();

        int minChunkX = Math.floorDiv(minX, 16);
        int maxChunkX = Math.floorDiv(maxX, 16);
        int minChunkZ = Math.floorDiv(minZ, 16);
        int maxChunkZ = Math.floorDiv(maxZ, 16);

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (!world.isChunkLoaded(chunkX, chunkZ)) {
                    continue;
                }

                Chunk chunk = world.getChunkAt(chunkX, chunkZ);
                for (BlockState state : chunk.getTileEntities()) {
                    int x = state.getX();
                    int y = state.getY();
                    int z = state.getZ();
                    if (x < minX || x > maxX || y < minY || y > maxY || z < minZ || z > maxZ) {
                        continue;
                    }

                    if (state instanceof Chest) {
                        String key = x + ":" + y + ":" + z;
                        if (seenBlocks.add(key)) {
                            locations.add(copyBlockLocation(state.getLocation()));
                        }
                    }
                }
            }
        }

        return locations;
    }

    /**
     * Spawns dust above every storage location in batches spread over ticks. With 30 locations,
     * batch size 12 and 2 ticks, batches cover indices 0-11, 12-23 and 24-29 at delays of 0, 2 and
     * 4 ticks.
     */
    private void highlightChests(BorrowSession session, Particle.DustOptions dustOptions) {
        if (!this.highlightChestsEnabled || session.storageLocations().isEmpty()) {
            return;
        }

        List<Location> locations = new ArrayList<>(session.storageLocations());
        for (int start = 0; start < locations.size(); start += this.highlightBatchSize) {
            int from = start;
            int to = Math.min(locations.size(), start + this.highlightBatchSize);
            long delay = (long) (start / this.highlightBatchSize) * this.highlightTicksBetweenBatches;

            Bukkit.getScheduler().runTaskLater(
                this,
                () -> {
                    for (int index = from; index < to; index++) {
                        Location location = locations.get(index);
                        World world = location.getWorld();
                        if (world == null || !world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
                            continue;
                        }

                        // Particles appear just above the centre of the block's top face.
                        Location particleLocation = location.clone().add(0.5, 1.05, 0.5);
                        world.spawnParticle(Particle.DUST, particleLocation, 2, 0.35, 0.2, 0.35, 0.01, dustOptions);
                    }
                },
                delay
            );
        }
    }

    /**
     * Any earlier highlight is stopped first, so each player has at most one task. The task stops
     * itself once the player leaves or is no longer viewing a menu for this session.
     */
    private void startChestHighlightLoop(Player player, BorrowSession session) {
        UUID playerId = player.getUniqueId();
        stopChestHighlight(playerId);
        if (!this.highlightChestsEnabled || session.storageLocations().isEmpty()) {
            return;
        }

        Particle.DustOptions dustOptions = highlightDustOptions(playerId);
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(
            this,
            () -> {
                Player currentPlayer = Bukkit.getPlayer(playerId);
                if (currentPlayer == null || !currentPlayer.isOnline() || !isViewingStorageMenu(currentPlayer, session.sessionId())) {
                    stopChestHighlight(playerId);
                    return;
                }
                highlightChests(session, dustOptions);
            },
            0L,
            this.highlightRefreshTicks
        );

        this.highlightTasksByPlayer.put(playerId, task);
        this.highlightSessionsByPlayer.put(playerId, session.sessionId());
    }

    /**
     * floorMod keeps the index non-negative for negative hash codes.
     */
    private Particle.DustOptions highlightDustOptions(UUID playerId) {
        int colorIndex = Math.floorMod(playerId.hashCode(), HIGHLIGHT_COLORS.length);
        return new Particle.DustOptions(HIGHLIGHT_COLORS[colorIndex], 1.25F);
    }

    /**
     * Removes both map entries even when no task exists, so the two maps stay in step.
     */
    private void stopChestHighlight(UUID playerId) {
        BukkitTask task = this.highlightTasksByPlayer.remove(playerId);
        if (task != null) {
            task.cancel();
        }
        this.highlightSessionsByPlayer.remove(playerId);
    }

    /**
     * True only for a storage menu owned by this player and built on the given session id.
     */
    private boolean isViewingStorageMenu(Player player, UUID sessionId) {
        Inventory topInventory = player.getOpenInventory().getTopInventory();
        if (!(topInventory.getHolder() instanceof StorageMenuHolder)) {
            return false;
        }

        StorageMenuHolder holder = (StorageMenuHolder) topInventory.getHolder();
        return holder.owner().equals(player.getUniqueId()) && holder.session().sessionId().equals(sessionId);
    }

    /**
     * Dry-runs a plan against copies of the source counts; no inventory is touched. Each
     * ingredient slot reserves requestedAmountPerSlot items of one kind, and the reservation is
     * deducted so later slots cannot reuse them. Returns null as soon as any slot cannot be
     * filled.
     */
    private CraftPlan simulatePlan(
        CraftingPattern pattern,
        List<AvailableStack> sources,
        int requestedAmountPerSlot,
        boolean requireTaggedStorage,
        boolean respectGridStackLimit
    ) {
        List<MutableSource> mutableSources = new ArrayList<>();
        for (AvailableStack source : sources) {
            mutableSources.add(new MutableSource(source));
        }

        List<GridPlacement> placements = new ArrayList<>();
        for (IngredientSlot ingredient : pattern.ingredients()) {
            SourceGroup group = chooseSourceGroup(mutableSources, ingredient.choice(), requestedAmountPerSlot, requireTaggedStorage, respectGridStackLimit);
            if (group == null) {
                return null;
            }

            for (Extraction extraction : group.extractions()) {
                extraction.source().remainingAmount -= extraction.amount();
            }

            placements.add(new GridPlacement(ingredient.gridSlot(), group.prototype(), requestedAmountPerSlot, group.sourceType(), group.extractions()));
        }

        return new CraftPlan(placements);
    }

    /**
     * Player items are always tried first, and storage is used only when the player cannot fill
     * the slot alone.
     */
    private SourceGroup chooseSourceGroup(
        List<MutableSource> sources,
        RecipeChoice choice,
        int requestedAmount,
        boolean requireTaggedStorage,
        boolean respectGridStackLimit
    ) {
        SourceGroup playerGroup = chooseSourceGroup(sources, choice, requestedAmount, SourceType.PLAYER, requireTaggedStorage, respectGridStackLimit);
        if (playerGroup != null) {
            return playerGroup;
        }

        return chooseSourceGroup(sources, choice, requestedAmount, SourceType.STORAGE, requireTaggedStorage, respectGridStackLimit);
    }

    /**
     * Each untouched stack of the wanted source type that matches the choice becomes a candidate
     * prototype. Similar stacks are then gathered in list order until the amount is met. For
     * example, needing 10 with similar stacks of 4 and 8 takes 4 and then 6. If the similar stacks
     * fall short, the next candidate is tried.
     */
    private SourceGroup chooseSourceGroup(
        List<MutableSource> sources,
        RecipeChoice choice,
        int requestedAmount,
        SourceType sourceType,
        boolean requireTaggedStorage,
        boolean respectGridStackLimit
    ) {
        for (MutableSource candidate : sources) {
            if (candidate.remainingAmount <= 0 || candidate.source().sourceType() != sourceType) {
                continue;
            }

            ItemStack prototype = candidate.source().stack();
            if (!matchesChoice(choice, prototype)) {
                continue;
            }

            // A grid slot holds one stack, so an amount above the item's stack size, such as 64 of
            // a 16-stack item, cannot use this prototype.
            if (respectGridStackLimit && requestedAmount > prototype.getMaxStackSize()) {
                continue;
            }

            // Storage items reach the grid with a tag added, so the choice must still accept the
            // stack with that extra data.
            if (requireTaggedStorage && sourceType == SourceType.STORAGE && !canUseTaggedBorrowedStack(choice, prototype)) {
                continue;
            }

            List<Extraction> extractions = new ArrayList<>();
            int remaining = requestedAmount;
            for (MutableSource source : sources) {
                if (source.remainingAmount <= 0 || source.source().sourceType() != sourceType || !source.source().stack().isSimilar(prototype)) {
                    continue;
                }

                int taken = Math.min(remaining, source.remainingAmount);
                extractions.add(new Extraction(source, taken));
                remaining -= taken;
                if (remaining == 0) {
                    return new SourceGroup(prototype.clone(), sourceType, extractions);
                }
            }
        }

        return null;
    }

    /**
     * Extracts each planned placement and puts it in its grid slot, tagging storage-sourced
     * stacks. If an extraction fails, stacks already placed are taken back out and returned.
     */
    private boolean placePlanInCraftingGrid(Player player, InventoryView view, CraftPlan plan, BorrowSession session) {
        Inventory topInventory = view.getTopInventory();
        List<GridRollback> placedStacks = new ArrayList<>();

        for (GridPlacement placement : plan.placements()) {
            ItemStack stack = extractPlacement(placement);
            if (stack == null) {
                rollbackPlacedStacks(player, topInventory, placedStacks, session);
                return false;
            }

            if (placement.sourceType() == SourceType.STORAGE) {
                stack = tagBorrowedStack(stack, session.sessionId());
            }

            topInventory.setItem(placement.gridSlot(), stack);
            placedStacks.add(new GridRollback(placement.gridSlot(), stack));
        }

        return true;
    }

    /**
     * Two passes. The first checks that every local source slot still holds enough similar items,
     * so a plan that no longer fits changes nothing. The second removes the items, keeping the
     * prior stacks for rollback. Bridged slots are not pre-checked; their extraction call gets the
     * prototype and amount. The result is built from the prototype, not the removed stacks.
     */
    private ItemStack extractPlacement(GridPlacement placement) {
        ItemStack result = placement.prototype().clone();
        result.setAmount(placement.amount());

        for (Extraction extraction : placement.extractions()) {
            AvailableStack source = extraction.source().source();
            if (source.externalStorageSlot() != null) {
                continue;
            }
            Inventory inventory = source.inventory();
            int slot = source.slot();
            ItemStack current = inventory.getItem(slot);

            if (current == null || current.getType() == Material.AIR || !current.isSimilar(placement.prototype()) || current.getAmount() < extraction.amount()) {
                return null;
            }
        }

        List<ExternalExtractionRollback> extractedExternal = new ArrayList<>();
        List<LocalExtractionRollback> extractedLocal = new ArrayList<>();
        for (Extraction extraction : placement.extractions()) {
            AvailableStack source = extraction.source().source();
            if (source.externalStorageSlot() != null) {
                ItemStack extracted = expandedChestsBridge().extractStorageStack(source.externalStorageSlot(), placement.prototype(), extraction.amount());
                if (extracted == null) {
                    // On a bridged extraction failure, stacks already pulled from bridged storage
                    // in this call are added back near their own location, and local slots
                    // already reduced get their stacks back.
                    rollbackExternalExtractions(extractedExternal);
                    rollbackLocalExtractions(extractedLocal);
                    return null;
                }
                extractedExternal.add(new ExternalExtractionRollback(source.externalStorageSlot(), extracted));
                continue;
            }

            Inventory inventory = source.inventory();
            int slot = source.slot();
            ItemStack current = inventory.getItem(slot);
            if (current == null) {
                rollbackExternalExtractions(extractedExternal);
                return null;
            }

            // The clone taken before reducing is what rollbackLocalExtractions puts back.
            extractedLocal.add(new LocalExtractionRollback(inventory, slot, current.clone()));
            int newAmount = current.getAmount() - extraction.amount();
            if (newAmount <= 0) {
                inventory.setItem(slot, null);
            } else {
                current.setAmount(newAmount);
                inventory.setItem(slot, current);
            }
        }

        return result;
    }

    /**
     * Bridged items go back into storage near their own location, not into the exact slot they
     * came from.
     */
    private void rollbackExternalExtractions(List<ExternalExtractionRollback> extractedExternal) {
        for (ExternalExtractionRollback rollback : extractedExternal) {
            expandedChestsBridge().addItemNear(rollback.externalStorageSlot().location(), this.storageRange, rollback.stack());
        }
    }

    /**
     * Puts each saved stack back into its original slot, overwriting whatever is there now.
     */
    private void rollbackLocalExtractions(List<LocalExtractionRollback> extractedLocal) {
        for (LocalExtractionRollback rollback : extractedLocal) {
            rollback.inventory().setItem(rollback.slot(), rollback.stack());
        }
    }

    /**
     * Empties each placed grid slot. Tagged stacks go back to storage and untagged ones to the
     * player.
     */
    private void rollbackPlacedStacks(Player player, Inventory topInventory, List<GridRollback> placedStacks, BorrowSession session) {
        for (GridRollback placed : placedStacks) {
            ItemStack stack = topInventory.getItem(placed.gridSlot());
            topInventory.setItem(placed.gridSlot(), null);

            if (hasBorrowedTag(stack)) {
                returnBorrowedStack(player, session, stack);
            } else if (!isEmpty(stack)) {
                returnRegularItemToPlayer(player, stack);
            }
        }
    }

    /**
     * Empties the grid before a new fill, sending tagged stacks back to storage and the player's
     * own stacks to the player inventory, or dropping them at the player if full.
     */
    private void clearCraftingGrid(Player player, InventoryView view, BorrowSession session) {
        if (view.getType() != InventoryType.WORKBENCH) {
            return;
        }

        Inventory topInventory = view.getTopInventory();
        for (int slot = WORKBENCH_FIRST_GRID_SLOT; slot <= WORKBENCH_LAST_GRID_SLOT; slot++) {
            ItemStack stack = topInventory.getItem(slot);
            if (isEmpty(stack)) {
                continue;
            }

            topInventory.setItem(slot, null);
            if (hasBorrowedTag(stack)) {
                returnBorrowedStack(player, session, stack);
            } else {
                returnRegularItemToPlayer(player, stack);
            }
        }
    }

    /**
     * Ends the player's session and returns every borrowed stack from the workbench grid, the
     * whole player inventory including armour and off-hand slots, and the cursor. Tags from any
     * session count here. The return point is the session's table, then the fallback, then the
     * player's position.
     */
    private void cleanupBorrowedItems(Player player, Location fallbackLocation) {
        BorrowSession session = this.sessionsByPlayer.remove(player.getUniqueId());
        Location returnLocation = session != null ? session.workbenchLocation() : fallbackLocation;
        if (returnLocation == null) {
            returnLocation = player.getLocation();
        }

        InventoryView view = player.getOpenInventory();
        if (view.getType() == InventoryType.WORKBENCH) {
            Inventory topInventory = view.getTopInventory();
            for (int slot = WORKBENCH_FIRST_GRID_SLOT; slot <= WORKBENCH_LAST_GRID_SLOT; slot++) {
                ItemStack stack = topInventory.getItem(slot);
                if (hasBorrowedTag(stack)) {
                    topInventory.setItem(slot, null);
                    // With no session, returnBorrowedStack builds a fresh session around the
                    // return location to find chests.
                    returnBorrowedStack(player, session, returnLocation, stack);
                }
            }
        }

        PlayerInventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (hasBorrowedTag(stack)) {
                inventory.setItem(slot, null);
                returnBorrowedStack(player, session, returnLocation, stack);
            }
        }

        ItemStack cursor = player.getItemOnCursor();
        if (hasBorrowedTag(cursor)) {
            player.setItemOnCursor(new ItemStack(Material.AIR));
            returnBorrowedStack(player, session, returnLocation, cursor);
        }
    }

    /**
     * Needs a non-null session, because its workbench location is the return point.
     */
    private void returnBorrowedStack(Player player, BorrowSession session, ItemStack borrowedStack) {
        returnBorrowedStack(player, session, session.workbenchLocation(), borrowedStack);
    }

    /**
     * Strips the tag before returning, so the stack merges with untagged chest stacks; whatever
     * chests reject goes to the player.
     */
    private void returnBorrowedStack(Player player, BorrowSession session, Location returnLocation, ItemStack borrowedStack) {
        ItemStack cleanStack = stripBorrowedTag(borrowedStack);
        Map<Integer, ItemStack> chestRemainders = addToNearbyChests(session, returnLocation, cleanStack);
        for (ItemStack remainder : chestRemainders.values()) {
            returnRegularItemToPlayer(player, remainder);
        }
    }

    /**
     * Splits the stack into full-size pieces, for example 100 of a 64-stack item into 64 and 36.
     * Each chest in turn receives only what earlier chests rejected, and then bridged storage gets
     * the rest. Whatever is still left is returned for the caller to give the player.
     */
    private Map<Integer, ItemStack> addToNearbyChests(BorrowSession session, Location returnLocation, ItemStack stack) {
        Map<Integer, ItemStack> remainders = new HashMap<>();
        int remainderIndex = 0;

        for (ItemStack splitStack : splitStack(stack, stack.getAmount())) {
            remainders.put(remainderIndex++, splitStack);
        }

        // With no session the chests are found fresh around the return location, using the current
        // configured range.
        List<Inventory> inventories = session != null
            ? resolveChestInventories(session)
            : resolveChestInventories(createBorrowSession(returnLocation));

        for (Inventory inventory : inventories) {
            if (remainders.isEmpty()) {
                return remainders;
            }

            Map<Integer, ItemStack> nextRemainders = new HashMap<>();
            for (ItemStack remainder : remainders.values()) {
                for (ItemStack chestRemainder : inventory.addItem(remainder).values()) {
                    nextRemainders.put(nextRemainders.size(), chestRemainder);
                }
            }
            remainders = nextRemainders;
        }

        if (!remainders.isEmpty()) {
            Map<Integer, ItemStack> nextRemainders = new HashMap<>();
            int nextIndex = 0;
            WorkbenchRange range = session != null ? session.range() : this.storageRange;
            Location center = session != null ? session.workbenchLocation() : returnLocation;
            for (ItemStack remainder : remainders.values()) {
                Map<Integer, ItemStack> expandedRemainders = expandedChestsBridge().addItemNear(center, range, remainder);
                for (ItemStack expandedRemainder : expandedRemainders.values()) {
                    nextRemainders.put(nextIndex++, expandedRemainder);
                }
            }
            remainders = nextRemainders;
        }

        return remainders;
    }

    private void returnRegularItemToPlayer(Player player, ItemStack stack) {
        if (!isEmpty(stack)) {
            returnRegularItemToPlayer(player, stack, stack.getAmount());
        }
    }

    /**
     * The amount is a long so results times craft count stay exact. Anything the inventory cannot
     * hold is dropped at the player's feet.
     */
    private void returnRegularItemToPlayer(Player player, ItemStack stack, long amount) {
        if (isEmpty(stack) || amount <= 0L) {
            return;
        }

        for (ItemStack splitStack : splitStack(stack, amount)) {
            Map<Integer, ItemStack> remainders = player.getInventory().addItem(splitStack);
            for (ItemStack remainder : remainders.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), remainder);
            }
        }
    }

    /**
     * Splits an amount into stacks no larger than the item's max size, for example 130 into 64, 64
     * and 2. A max size below 1 is treated as 1, and an empty prototype or non-positive amount
     * gives an empty list.
     */
    private List<ItemStack> splitStack(ItemStack prototype, long amount) {
        List<ItemStack> stacks = new ArrayList<>();
        if (isEmpty(prototype) || amount <= 0L) {
            return stacks;
        }

        int maxStackSize = Math.max(1, prototype.getMaxStackSize());
        long remaining = amount;
        while (remaining > 0L) {
            int nextAmount = (int) Math.min(maxStackSize, remaining);
            ItemStack nextStack = prototype.clone();
            nextStack.setAmount(nextAmount);
            stacks.add(nextStack);
            remaining -= nextAmount;
        }
        return stacks;
    }

    /**
     * Decides what the recipe-book paths may lend from vanilla chests. Items with any crafting
     * remainder are excluded, and items with meta are allowed only when borrowCustomChestItems is
     * set.
     */
    private boolean canBorrowFromChest(ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR || !stack.getType().isItem()) {
            return false;
        }

        if (stack.getType().getCraftingRemainingItem() != null) {
            return false;
        }

        return this.borrowCustomChestItems || !stack.hasItemMeta();
    }

    /**
     * A throwaway random id is enough, since only the presence of the tag matters when testing the
     * choice.
     */
    private boolean canUseTaggedBorrowedStack(RecipeChoice choice, ItemStack prototype) {
        ItemStack testStack = tagBorrowedStack(prototype.clone(), UUID.randomUUID());
        testStack.setAmount(1);
        return matchesChoice(choice, testStack);
    }

    /**
     * A choice that throws while testing counts as no match, logged only in debug mode.
     */
    private boolean matchesChoice(RecipeChoice choice, ItemStack stack) {
        if (isEmpty(stack)) {
            return false;
        }

        try {
            return choice.test(stack);
        } catch (RuntimeException ex) {
            debug("RecipeChoice rejected " + stack.getType() + ": " + ex.getMessage());
            return false;
        }
    }

    private boolean isUsableSourceStack(ItemStack stack) {
        return !isEmpty(stack) && !hasBorrowedTag(stack);
    }

    /**
     * A non-positive amount counts as empty, like null or air.
     */
    private boolean isEmpty(ItemStack stack) {
        return stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0;
    }

    private boolean hasBorrowedTag(ItemStack stack) {
        return getBorrowedSessionId(stack) != null;
    }

    /**
     * Returns the owning session id as a string, or null for empty stacks and stacks without meta
     * or the tag.
     */
    private String getBorrowedSessionId(ItemStack stack) {
        if (isEmpty(stack) || !stack.hasItemMeta()) {
            return null;
        }

        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return null;
        }

        return meta.getPersistentDataContainer().get(this.borrowedSessionKey, PersistentDataType.STRING);
    }

    private boolean belongsToSession(ItemStack stack, BorrowSession session) {
        String sessionId = getBorrowedSessionId(stack);
        return sessionId != null && sessionId.equals(session.sessionId().toString());
    }

    /**
     * Works on a clone. When the type has no meta, the clone comes back untagged.
     */
    private ItemStack tagBorrowedStack(ItemStack stack, UUID sessionId) {
        ItemStack tagged = stack.clone();
        ItemMeta meta = tagged.getItemMeta();
        if (meta == null) {
            return tagged;
        }

        meta.getPersistentDataContainer().set(this.borrowedSessionKey, PersistentDataType.STRING, sessionId.toString());
        tagged.setItemMeta(meta);
        return tagged;
    }

    /**
     * After removing the tag, meta equal to the type's default is cleared entirely. The returned
     * stack then matches plain items of that type and can stack with untouched chest contents.
     */
    private ItemStack stripBorrowedTag(ItemStack stack) {
        ItemStack clean = stack.clone();
        ItemMeta meta = clean.getItemMeta();
        if (meta == null) {
            return clean;
        }

        meta.getPersistentDataContainer().remove(this.borrowedSessionKey);
        ItemMeta defaultMeta = Bukkit.getItemFactory().getItemMeta(clean.getType());
        if (Bukkit.getItemFactory().equals(meta, defaultMeta)) {
            clean.setItemMeta(null);
        } else {
            clean.setItemMeta(meta);
        }
        return clean;
    }

    /**
     * Keeps only the world and whole-block coordinates, dropping fractions and rotation, so stored
     * table positions compare by block.
     */
    private Location copyBlockLocation(Location location) {
        World world = location.getWorld();
        return new Location(world, location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * Any null location or world counts as a different block.
     */
    private boolean sameBlock(Location first, Location second) {
        if (first == null || second == null || first.getWorld() == null || second.getWorld() == null) {
            return false;
        }

        return first.getWorld().equals(second.getWorld())
            && first.getBlockX() == second.getBlockX()
            && first.getBlockY() == second.getBlockY()
            && first.getBlockZ() == second.getBlockZ();
    }

    private String formatLocation(Location location) {
        World world = location.getWorld();
        String worldName = world == null ? "unknown" : world.getName();
        return worldName + " " + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ();
    }

    private void debug(String message) {
        if (this.debugLogging) {
            getLogger().log(Level.INFO, message);
        }
    }

    /**
     * Ordinal order sets both the category row, where slot 36 + ordinal shows that category, and
     * the Category sort. ALL is a filter only; categorizeRecipe never returns it.
     */
    private enum RecipeCategory {
        ALL("All", Material.CRAFTING_TABLE, "Shows every craftable recipe."),
        BUILDING("Building", Material.BRICKS, "Blocks and building materials."),
        TOOLS("Tools", Material.IRON_PICKAXE, "Tools and utility equipment."),
        COMBAT("Combat", Material.IRON_SWORD, "Weapons, armor, shields, and arrows."),
        REDSTONE("Redstone", Material.REDSTONE, "Redstone components and mechanisms."),
        FOOD("Food", Material.APPLE, "Food and edible crafted items."),
        TRANSPORT("Transport", Material.MINECART, "Rails, boats, minecarts, and travel items."),
        INGREDIENTS("Ingredients", Material.STICK, "Common crafting parts and materials."),
        MISC("Misc", Material.CHEST, "Everything that does not fit another tab.");

        private final String displayName;
        private final Material icon;
        private final String description;

        RecipeCategory(String displayName, Material icon, String description) {
            this.displayName = displayName;
            this.icon = icon;
            this.description = description;
        }

        private String displayName() {
            return this.displayName;
        }

        private Material icon() {
            return this.icon;
        }

        private String description() {
            return this.description;
        }
    }

    /**
     * Declaration order is the cycle used by the sort button.
     */
    private enum SortMode {
        NAME("Name", Material.NAME_TAG, "A-Z by result item name."),
        AVAILABLE("Available", Material.CHEST, "Most craftable copies first."),
        OUTPUT("Output", Material.HOPPER, "Largest output stack first."),
        CATEGORY("Category", Material.COMPASS, "Group by category order.");

        private final String displayName;
        private final Material icon;
        private final String description;

        SortMode(String displayName, Material icon, String description) {
            this.displayName = displayName;
            this.icon = icon;
            this.description = description;
        }

        private String displayName() {
            return this.displayName;
        }

        private Material icon() {
            return this.icon;
        }

        private String description() {
            return this.description;
        }

        /**
         * Wraps around, so CATEGORY is followed by NAME.
         */
        private SortMode next() {
            SortMode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }

        private List<String> buttonLore() {
            SortMode nextMode = next();
            return List.of(
                "Current: " + this.displayName + " - " + this.description,
                "Next click: " + nextMode.displayName + " - " + nextMode.description,
                "Modes:",
                "Name: A-Z item name.",
                "Available: most craftable first.",
                "Output: biggest result stack first.",
                "Category: grouped by tab order."
            );
        }
    }

    /**
     * Where a planned item comes from. PLAYER stacks are preferred, and STORAGE stacks are tagged
     * in the grid and returned to chests.
     */
    private enum SourceType {
        PLAYER,
        STORAGE
    }

    /**
     * Block distances from the table. North lowers z, south raises z, east raises x and west
     * lowers x, and the box includes its corners.
     */
    private record WorkbenchRange(int north, int south, int east, int west, int up, int down) {
        /**
         * Returns a copy with one direction changed, or null for an unrecognised direction name.
         */
        private WorkbenchRange with(String direction, int blocks) {
            return switch (direction) {
                case "north", "n" -> new WorkbenchRange(blocks, this.south, this.east, this.west, this.up, this.down);
                case "south", "s" -> new WorkbenchRange(this.north, blocks, this.east, this.west, this.up, this.down);
                case "east", "e" -> new WorkbenchRange(this.north, this.south, blocks, this.west, this.up, this.down);
                case "west", "w" -> new WorkbenchRange(this.north, this.south, this.east, blocks, this.up, this.down);
                case "up", "u" -> new WorkbenchRange(this.north, this.south, this.east, this.west, blocks, this.down);
                case "down", "d" -> new WorkbenchRange(this.north, this.south, this.east, this.west, this.up, blocks);
                default -> null;
            };
        }

        private String describe() {
            return "north=" + this.north
                + ", south=" + this.south
                + ", east=" + this.east
                + ", west=" + this.west
                + ", up=" + this.up
                + ", down=" + this.down;
        }
    }

    /**
     * Lists are fixed when the session is built. The range is captured too, so returns use the
     * range the session was created with.
     */
    private record BorrowSession(UUID sessionId, Location workbenchLocation, WorkbenchRange range, List<Location> chestLocations, List<Location> expandedChestLocations) {
        private boolean isEmpty() {
            return this.chestLocations.isEmpty() && this.expandedChestLocations.isEmpty();
        }

        /**
         * Builds a new combined list on each call: vanilla chests first, then bridged storage.
         */
        private List<Location> storageLocations() {
            List<Location> locations = new ArrayList<>(this.chestLocations.size() + this.expandedChestLocations.size());
            locations.addAll(this.chestLocations);
            locations.addAll(this.expandedChestLocations);
            return locations;
        }
    }

    private record CraftingPattern(List<IngredientSlot> ingredients) {
    }

    private record IngredientSlot(int gridSlot, RecipeChoice choice) {
    }

    /**
     * The stack is a snapshot clone taken when sources were collected. For bridged slots the
     * inventory is null and externalStorageSlot carries the handle.
     */
    private record AvailableStack(Inventory inventory, int slot, ItemStack stack, int amount, SourceType sourceType, ExternalStorageSlot externalStorageSlot) {
        private AvailableStack(Inventory inventory, int slot, ItemStack stack, int amount, SourceType sourceType) {
            this(inventory, slot, stack, amount, sourceType, null);
        }

        private static AvailableStack external(ExternalStorageSlot externalStorageSlot, ItemStack stack, int amount, SourceType sourceType) {
            return new AvailableStack(null, externalStorageSlot.slot(), stack, amount, sourceType, externalStorageSlot);
        }
    }

    /**
     * Filled reflectively from the bridge's own slot objects. storageId and slot identify where to
     * extract from.
     */
    private record ExternalStorageSlot(String storageId, int slot, ItemStack stack, Location location, int capacitySlots) {
    }

    private record ExternalExtractionRollback(ExternalStorageSlot externalStorageSlot, ItemStack stack) {
    }

    private record LocalExtractionRollback(Inventory inventory, int slot, ItemStack stack) {
    }

    /**
     * Per-material totals that ignore item data, with additions that stop at Integer.MAX_VALUE
     * instead of overflowing.
     */
    private record SourceIndex(Map<Material, Integer> materialAmounts) {
        private static SourceIndex from(List<AvailableStack> sources) {
            Map<Material, Integer> amounts = new HashMap<>();
            for (AvailableStack source : sources) {
                int current = amounts.getOrDefault(source.stack().getType(), 0);
                // Saturating add: if adding would pass Integer.MAX_VALUE, the total stays at the
                // maximum.
                int updated = current > Integer.MAX_VALUE - source.amount()
                    ? Integer.MAX_VALUE
                    : current + source.amount();
                amounts.put(source.stack().getType(), updated);
            }
            return new SourceIndex(amounts);
        }
    }

    private record MenuRecipe(NamespacedKey recipeKey, ItemStack result, RecipeCategory category, int maxCraftsEstimate, String sortName) {
    }

    private record DirectExtractedItem(SourceType sourceType, ItemStack item) {
    }

    /**
     * Calls an external storage plugin, found by name, through reflection, with no compile-time
     * dependency. Methods are looked up by exact parameter types. If any one is missing the bridge
     * is unavailable, and every call then returns an empty, null or all-remainder result. Ranges
     * are passed as six ints in north, south, east, west, up, down order.
     */
    private static final class ExpandedChestsBridge {
        private final Plugin plugin;
        private final Method findStorageSlotsMethod;
        private final Method findStorageLocationsMethod;
        private final Method extractStorageStackMethod;
        private final Method addItemNearMethod;

        private ExpandedChestsBridge(
            Plugin plugin,
            Method findStorageSlotsMethod,
            Method findStorageLocationsMethod,
            Method extractStorageStackMethod,
            Method addItemNearMethod
        ) {
            this.plugin = plugin;
            this.findStorageSlotsMethod = findStorageSlotsMethod;
            this.findStorageLocationsMethod = findStorageLocationsMethod;
            this.extractStorageStackMethod = extractStorageStackMethod;
            this.addItemNearMethod = addItemNearMethod;
        }

        private static ExpandedChestsBridge unavailable() {
            return new ExpandedChestsBridge(null, null, null, null, null);
        }

        /**
         * Returns the unavailable bridge when the plugin is absent, disabled, or lacks a method
         * with the expected signature.
         */
        private static ExpandedChestsBridge create() {
            Plugin plugin = Bukkit.getPluginManager().getPlugin("ExpandedChests");
            if (plugin == null || !plugin.isEnabled()) {
                return unavailable();
            }

            try {
                Class<?> type = plugin.getClass();
                return new ExpandedChestsBridge(
                    plugin,
                    type.getMethod("findStorageSlots", Location.class, int.class, int.class, int.class, int.class, int.class, int.class, boolean.class),
                    type.getMethod("findStorageLocations", Location.class, int.class, int.class, int.class, int.class, int.class, int.class),
                    type.getMethod("extractStorageStack", String.class, int.class, ItemStack.class, int.class),
                    type.getMethod("addItemNear", Location.class, int.class, int.class, int.class, int.class, int.class, int.class, ItemStack.class)
                );
            } catch (ReflectiveOperationException ex) {
                return unavailable();
            }
        }

        /**
         * Also checks the plugin is still enabled, so a bridge goes inert if that plugin is
         * disabled later.
         */
        private boolean available() {
            return this.plugin != null && this.plugin.isEnabled();
        }

        /**
         * Anything but a list gives no slots, and elements that cannot be read as slots are
         * dropped one by one.
         */
        private List<ExternalStorageSlot> findStorageSlots(BorrowSession session, boolean includeCustomItems) {
            if (!available() || this.findStorageSlotsMethod == null) {
                return Collections.emptyList();
            }

            Object result = invoke(
                this.findStorageSlotsMethod,
                session.workbenchLocation(),
                session.range().north(),
                session.range().south(),
                session.range().east(),
                session.range().west(),
                session.range().up(),
                session.range().down(),
                includeCustomItems
            );
            if (!(result instanceof List<?>)) {
                return Collections.emptyList();
            }

            List<ExternalStorageSlot> slots = new ArrayList<>();
            for (Object rawSlot : (List<?>) result) {
                ExternalStorageSlot slot = toExternalStorageSlot(rawSlot);
                if (slot != null) {
                    slots.add(slot);
                }
            }
            return slots;
        }

        /**
         * Keeps only Location elements, cloned so the session's snapshot is independent of the
         * returned objects.
         */
        private List<Location> findStorageLocations(Location center, WorkbenchRange range) {
            if (!available() || this.findStorageLocationsMethod == null) {
                return Collections.emptyList();
            }

            Object result = invoke(
                this.findStorageLocationsMethod,
                center,
                range.north(),
                range.south(),
                range.east(),
                range.west(),
                range.up(),
                range.down()
            );
            if (!(result instanceof List<?>)) {
                return Collections.emptyList();
            }

            List<Location> locations = new ArrayList<>();
            for (Object rawLocation : (List<?>) result) {
                if (rawLocation instanceof Location) {
                    locations.add(((Location) rawLocation).clone());
                }
            }
            return locations;
        }

        /**
         * Null means nothing was extracted; extractPlacement then rolls back and the plan fails.
         */
        private ItemStack extractStorageStack(ExternalStorageSlot slot, ItemStack expected, int amount) {
            if (!available() || this.extractStorageStackMethod == null) {
                return null;
            }

            Object result = invoke(
                this.extractStorageStackMethod,
                slot.storageId(),
                slot.slot(),
                expected,
                amount
            );
            return result instanceof ItemStack ? (ItemStack) result : null;
        }

        /**
         * When unavailable, or when the result is not a map, the whole stack is reported as a
         * remainder so the caller gives it to the player. Otherwise ItemStack values are
         * re-indexed from 0.
         */
        private Map<Integer, ItemStack> addItemNear(Location center, WorkbenchRange range, ItemStack stack) {
            if (!available() || this.addItemNearMethod == null) {
                Map<Integer, ItemStack> remainders = new HashMap<>();
                remainders.put(0, stack);
                return remainders;
            }

            Object result = invoke(
                this.addItemNearMethod,
                center,
                range.north(),
                range.south(),
                range.east(),
                range.west(),
                range.up(),
                range.down(),
                stack
            );
            if (!(result instanceof Map<?, ?>)) {
                Map<Integer, ItemStack> remainders = new HashMap<>();
                remainders.put(0, stack);
                return remainders;
            }

            Map<Integer, ItemStack> remainders = new HashMap<>();
            int index = 0;
            for (Object value : ((Map<?, ?>) result).values()) {
                if (value instanceof ItemStack) {
                    remainders.put(index++, (ItemStack) value);
                }
            }
            return remainders;
        }

        /**
         * Reads the five accessor methods by name. Any lookup failure or wrong type gives null and
         * the slot is skipped.
         */
        private ExternalStorageSlot toExternalStorageSlot(Object rawSlot) {
            try {
                String storageId = (String) rawSlot.getClass().getMethod("storageId").invoke(rawSlot);
                int slot = (int) rawSlot.getClass().getMethod("slot").invoke(rawSlot);
                ItemStack stack = (ItemStack) rawSlot.getClass().getMethod("stack").invoke(rawSlot);
                Location location = (Location) rawSlot.getClass().getMethod("location").invoke(rawSlot);
                int capacitySlots = (int) rawSlot.getClass().getMethod("capacitySlots").invoke(rawSlot);
                return new ExternalStorageSlot(storageId, slot, stack, location, capacitySlots);
            } catch (ReflectiveOperationException | ClassCastException ex) {
                return null;
            }
        }

        /**
         * Method.invoke wraps exceptions thrown inside the target in InvocationTargetException, a
         * ReflectiveOperationException, so failures inside the other plugin also come back as
         * null.
         */
        private Object invoke(Method method, Object... args) {
            if (!available() || method == null) {
                return null;
            }

            try {
                return method.invoke(this.plugin, args);
            } catch (ReflectiveOperationException ex) {
                return null;
            }
        }
    }

    /**
     * Marks an inventory as a storage menu and carries the state it was drawn from. Each change
     * builds a new holder. Click, drag and close handlers recognise menus by this holder type.
     */
    private static final class StorageMenuHolder implements InventoryHolder {
        private final UUID owner;
        private final BorrowSession session;
        private final List<MenuRecipe> recipes;
        private final int page;
        private final RecipeCategory category;
        private final SortMode sortMode;
        private final boolean maxMode;
        private Inventory inventory;

        private StorageMenuHolder(UUID owner, BorrowSession session, List<MenuRecipe> recipes, int page, RecipeCategory category, SortMode sortMode, boolean maxMode) {
            this.owner = owner;
            this.session = session;
            this.recipes = recipes;
            this.page = page;
            this.category = category;
            this.sortMode = sortMode;
            this.maxMode = maxMode;
        }

        private UUID owner() {
            return this.owner;
        }

        private BorrowSession session() {
            return this.session;
        }

        private List<MenuRecipe> recipes() {
            return this.recipes;
        }

        private int page() {
            return this.page;
        }

        private RecipeCategory category() {
            return this.category;
        }

        private SortMode sortMode() {
            return this.sortMode;
        }

        private boolean maxMode() {
            return this.maxMode;
        }

        private void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return this.inventory;
        }
    }

    /**
     * A per-simulation counter over an immutable source; simulatePlan lowers remainingAmount as
     * slots reserve items.
     */
    private static final class MutableSource {
        private final AvailableStack source;
        private int remainingAmount;

        private MutableSource(AvailableStack source) {
            this.source = source;
            this.remainingAmount = source.amount();
        }

        private AvailableStack source() {
            return this.source;
        }
    }

    /**
     * An amount reserved from one source during simulation, and later removed for real by
     * extractPlacement.
     */
    private record Extraction(MutableSource source, int amount) {
    }

    private record SourceGroup(ItemStack prototype, SourceType sourceType, List<Extraction> extractions) {
    }

    /**
     * One grid slot's plan: the prototype, the amount placed, the source type and the reservations
     * that supply it.
     */
    private record GridPlacement(int gridSlot, ItemStack prototype, int amount, SourceType sourceType, List<Extraction> extractions) {
    }

    private record GridRollback(int gridSlot, ItemStack stack) {
    }

    /**
     * The ordered placements for one fill or one direct-craft batch.
     */
    private record CraftPlan(List<GridPlacement> placements) {
        /**
         * True when any slot draws from storage, the signal that the recipe-book path should take
         * over from vanilla.
         */
        private boolean hasBorrowedItems() {
            for (GridPlacement placement : this.placements) {
                if (placement.sourceType() == SourceType.STORAGE) {
                    return true;
                }
            }
            return false;
        }
    }
}
