// Stand-in for the Paper server's API (see README): loads a FileConfiguration from a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import org.bukkit.Bukkit;

public class YamlConfiguration extends FileConfiguration {
    // A missing or unreadable file gives an empty configuration.
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // Malformed YAML escapes here; Bukkit logs it instead.
            if (file.exists()) config.load(file);
        } catch (IOException e) {
            Bukkit.getServer().error("loading " + file, e);
        }
        return config;
    }
}
