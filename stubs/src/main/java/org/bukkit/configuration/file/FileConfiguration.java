// Stand-in for the Paper API's FileConfiguration: a YAML file's values, read and written with
// SnakeYAML, addressed by dotted paths ("storage-range.north"). contains sees only the file's own
// values.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public final class FileConfiguration {
    private final Map<String, Object> root;

    private FileConfiguration(Map<String, Object> root) {
        this.root = root;
    }

    /**
     * An absent or empty file gives an empty configuration.
     */
    public static FileConfiguration load(File file) throws IOException {
        if (!file.isFile()) {
            return new FileConfiguration(new LinkedHashMap<>());
        }
        try (Reader reader = new FileReader(file)) {
            // A YAML error or a top level that is not a map throws here, where Paper's
            // loadConfiguration logs it and returns an empty configuration.
            Map<String, Object> loaded = new Yaml().load(reader);
            return new FileConfiguration(loaded == null ? new LinkedHashMap<>() : loaded);
        }
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            new Yaml(options).dump(this.root, writer);
        }
    }

    private Object get(String path) {
        Object current = this.root;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(part);
        }
        return current;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean getBoolean(String path, boolean defaultValue) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public int getInt(String path, int defaultValue) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> section = this.root;
        for (int index = 0; index < parts.length - 1; index++) {
            Object child = section.get(parts[index]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                section.put(parts[index], child);
            }
            section = (Map<String, Object>) child;
        }
        // A null value is stored as an entry, where Paper's set removes the key.
        section.put(parts[parts.length - 1], value);
    }
}
