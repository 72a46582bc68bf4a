// Stand-in for the Paper API's PluginDescriptionFile: what a plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> values;

    public PluginDescriptionFile(InputStream stream) {
        // Keys are not checked: a missing name, version or main reads back as the text null, where
        // Paper throws an InvalidDescriptionException.
        Map<String, Object> loaded = new Yaml().load(stream);
        this.values = loaded == null ? new LinkedHashMap<>() : loaded;
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.values = new LinkedHashMap<>(Map.of("name", name, "version", version, "main", main));
    }

    public String getName() {
        return String.valueOf(this.values.get("name"));
    }

    public String getVersion() {
        return String.valueOf(this.values.get("version"));
    }

    public String getMain() {
        return String.valueOf(this.values.get("main"));
    }

    public Map<String, Map<String, Object>> getCommands() {
        return section("commands");
    }

    public Map<String, Map<String, Object>> getPermissions() {
        return section("permissions");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> section(String key) {
        Object section = this.values.get(key);
        return section instanceof Map ? (Map<String, Map<String, Object>>) section : Map.of();
    }
}
