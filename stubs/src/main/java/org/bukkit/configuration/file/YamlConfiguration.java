// stubs/: replacement of the Bukkit API, only the members that SolroTor calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    /** A missing file gives an empty configuration; an unreadable one is logged and gives one too. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try {
                config.load(file);
            } catch (Exception exception) {
                Logger.getLogger("YamlConfiguration").severe("Cannot load " + file + ": " + exception.getMessage());
            }
        }
        return config;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(plain(this));
    }

    @Override
    public void loadFromString(String contents) {
        values.clear();
        Object root = new Yaml().load(contents);
        // A top level that is not a map leaves the configuration empty here, where Bukkit throws
        // InvalidConfigurationException.
        if (root instanceof Map<?, ?> map) {
            fill(this, "", map);
        }
    }

    private static Map<String, Object> plain(MemorySection section) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            map.put(key, value instanceof MemorySection child ? plain(child) : value);
        }
        return map;
    }

    private static void fill(MemorySection target, String prefix, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String path = prefix + entry.getKey();
            if (entry.getValue() instanceof Map<?, ?> child) {
                // An empty nested map sets nothing, so its key disappears, while Bukkit keeps it
                // as an empty section.
                fill(target, path + '.', child);
            } else {
                target.set(path, entry.getValue());
            }
        }
    }
}
