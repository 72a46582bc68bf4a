// Stand-in for the Paper API's Plugin: a loaded plugin, known by name.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}
