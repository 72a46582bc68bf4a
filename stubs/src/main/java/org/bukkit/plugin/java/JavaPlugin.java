// Stand-in for the Paper API's JavaPlugin: the base of a plugin that the stand-in server loads,
// with its data folder, config.yml, description, logger and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands = Map.of();
    private FileConfiguration config;
    private boolean enabled;

    /**
     * Called by the host once, before the plugin is enabled.
     */
    public final void init(PluginDescriptionFile description, File dataFolder, Map<String, PluginCommand> commands) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(description.getName());
        this.commands = commands;
    }

    /**
     * Called by the host: enabling runs onEnable, disabling runs onDisable.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public void onEnable() {
        // A plugin overrides what it does when enabled.
    }

    public void onDisable() {
        // A plugin overrides what it does when disabled.
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    @Override
    public String getName() {
        return this.description.getName();
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    public PluginDescriptionFile getDescription() {
        return this.description;
    }

    public Logger getLogger() {
        return this.logger;
    }

    public PluginCommand getCommand(String name) {
        return this.commands.get(name);
    }

    /**
     * Copies the config.yml embedded in the plugin into the data folder when none is there yet.
     */
    public void saveDefaultConfig() {
        File file = configFile();
        if (file.exists()) {
            return;
        }
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (stream == null) {
                this.logger.warning("The plugin has no embedded config.yml.");
                return;
            }
            this.dataFolder.mkdirs();
            Files.copy(stream, file.toPath());
        } catch (IOException ex) {
            this.logger.log(Level.SEVERE, "Could not save config.yml", ex);
        }
    }

    public FileConfiguration getConfig() {
        if (this.config == null) {
            reloadConfig();
        }
        return this.config;
    }

    public void reloadConfig() {
        try {
            this.config = FileConfiguration.load(configFile());
        } catch (IOException ex) {
            this.logger.log(Level.SEVERE, "Could not load config.yml", ex);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException ex) {
            this.logger.log(Level.SEVERE, "Could not save config.yml", ex);
        }
    }

    private File configFile() {
        return new File(this.dataFolder, "config.yml");
    }
}
