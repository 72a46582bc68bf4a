// Stand-in for a Paper server, which can't be had here: loads a plugin from its plugin.yml as the
// host does, dispatches events and commands, runs the scheduler on ticks that it advances, and
// holds one world, the online players and the crafting recipes.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Holds the registries the plugin reaches through Bukkit, and the constructor installs this
 * instance as the static server. enablePlugin records the plugin's commands and permission
 * defaults before enabling it. When enabling throws, disablePlugin unregisters its listeners and
 * cancels its tasks.
 */
public final class StandInServer {
    private final File root;
    private final Consumer<String> output;
    private final World world;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Object> permissionDefaults = new HashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final Map<UUID, Player> onlinePlayers = new LinkedHashMap<>();
    private final CommandSender console = new ConsoleSender();

    public StandInServer(File root, Consumer<String> output) {
        this.root = root;
        this.output = output;
        this.world = new World("world", -64, 320, output);
        Bukkit.setServer(this);
    }

    /**
     * Loads the plugin whose plugin.yml is on the classpath: its main class is instantiated,
     * given plugins/NAME/ as its data folder, its description and its commands, then enabled.
     */
    public JavaPlugin loadPlugin() throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (stream == null) {
                throw new IOException("No plugin.yml on the classpath");
            }
            description = new PluginDescriptionFile(stream);
        }
        JavaPlugin plugin = Class.forName(description.getMain()).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        return enablePlugin(plugin, description);
    }

    public <T extends JavaPlugin> T enablePlugin(T plugin, PluginDescriptionFile description) {
        Map<String, PluginCommand> pluginCommands = new HashMap<>();
        description.getCommands().forEach((name, settings) -> {
            Object usage = settings == null ? null : settings.get("usage");
            pluginCommands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name, usage == null ? null : usage.toString(), plugin));
        });
        description.getPermissions().forEach((node, settings) -> this.permissionDefaults.put(node, settings == null ? null : settings.get("default")));
        this.commands.putAll(pluginCommands);
        plugin.init(description, new File(new File(this.root, "plugins"), description.getName()), pluginCommands);
        this.pluginManager.addPlugin(plugin);
        this.plugins.add(plugin);
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error while enabling " + description.getName(), ex);
            disablePlugin(plugin);
        }
        return plugin;
    }

    public void disablePlugin(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (RuntimeException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getName(), ex);
        }
        this.pluginManager.unregisterEvents(plugin);
        this.scheduler.cancelTasks(plugin);
    }

    /**
     * Disables the plugins, the last enabled first.
     */
    public void stop() {
        for (int index = this.plugins.size() - 1; index >= 0; index--) {
            disablePlugin(this.plugins.get(index));
        }
    }

    /**
     * "true" grants the node to everyone, "op" to operators, anything else to nobody.
     */
    public boolean permissionDefault(String node, boolean op) {
        // A node with no default, or with "not op", is granted to nobody here, whereas Bukkit
        // treats a missing default as op and grants "not op" to everyone but operators.
        Object value = this.permissionDefaults.get(node);
        return Boolean.TRUE.equals(value) || "true".equals(value) || (op && "op".equals(value));
    }

    public Player join(String name, Location location) {
        Player player = new Player(this, name, location);
        this.onlinePlayers.put(player.getUniqueId(), player);
        return player;
    }

    public void quit(Player player) {
        callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        this.onlinePlayers.remove(player.getUniqueId());
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(this.onlinePlayers.values());
    }

    public Player getPlayer(UUID id) {
        return this.onlinePlayers.get(id);
    }

    public World getWorld() {
        return this.world;
    }

    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return this.scheduler;
    }

    public void addRecipe(NamespacedKey key, Recipe recipe) {
        this.recipes.put(key, recipe);
    }

    public Recipe getRecipe(NamespacedKey key) {
        return this.recipes.get(key);
    }

    public Iterator<Recipe> recipeIterator() {
        return new ArrayList<>(this.recipes.values()).iterator();
    }

    public CommandSender getConsoleSender() {
        return this.console;
    }

    /**
     * Runs "name args..." (without the slash) for the sender, as typed.
     */
    public void dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        PluginCommand command = this.commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            command.execute(sender, parts[0], args);
        } catch (RuntimeException ex) {
            Logger.getLogger(command.getName()).log(Level.SEVERE, "Unhandled exception executing " + commandLine, ex);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /**
     * Completions for a partial command line; a trailing space starts a new, empty argument.
     */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = this.commands.get(parts[0].toLowerCase(Locale.ROOT));
        // A line with no space yet gets no completions here, while Paper offers the matching
        // command names.
        if (command == null || parts.length < 2) {
            return List.of();
        }
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public void callEvent(Event event) {
        this.pluginManager.callEvent(event);
    }

    public void tick() {
        this.scheduler.tick();
    }

    public void print(String line) {
        this.output.accept(line);
    }

    /**
     * The server console: holds every permission and prints what it is told.
     */
    private final class ConsoleSender implements CommandSender {
        @Override
        public void sendMessage(String message) {
            print("[Console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    }
}
