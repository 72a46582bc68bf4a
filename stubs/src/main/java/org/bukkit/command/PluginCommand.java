// Stand-in for the Paper API's PluginCommand: a command declared in a plugin's plugin.yml, run by
// the executor and completed by the tab completer that the plugin sets.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final String usage;
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, String usage, Plugin owner) {
        super(name);
        this.usage = usage;
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /**
     * Runs the executor; when it answers false the sender gets the usage from plugin.yml.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (this.executor == null || !this.owner.isEnabled()) {
            sender.sendMessage("Unknown command: " + label);
            return false;
        }
        if (!this.executor.onCommand(sender, this, label, args) && this.usage != null) {
            sender.sendMessage(this.usage.replace("<command>", label));
        }
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (this.tabCompleter == null || !this.owner.isEnabled()) {
            return List.of();
        }
        List<String> completions = this.tabCompleter.onTabComplete(sender, this, alias, args);
        return completions == null ? List.of() : completions;
    }
}
