// Stand-in for the Bukkit server API, not the real server: only what the NightLight plug-ins call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<?, ?> values) {
        super(values);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        try (InputStream in = new FileInputStream(file)) {
            Object values = new Yaml().load(in);
            return new YamlConfiguration(values instanceof Map ? (Map<?, ?>) values : Collections.emptyMap());
        } catch (Exception e) {
            // A missing file is reported here too; Bukkit ignores it silently and logs other
            // failures.
            System.out.println("Cannot load " + file + ": " + e);
            return new YamlConfiguration(Collections.emptyMap());
        }
    }
}
