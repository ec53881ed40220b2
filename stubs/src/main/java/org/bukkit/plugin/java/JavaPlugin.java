// Stand-in for the Paper server's API (see README): the base of a plugin: its data folder, config.yml, commands and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    private final Logger logger = Logger.getAnonymousLogger();
    private File dataFolder;
    private Map<String, Command> commands;
    private FileConfiguration config;

    // Called by the server after it creates the plugin, before onEnable.
    public void init(String name, File dataFolder, Map<String, Command> commands) {
        this.dataFolder = dataFolder;
        this.commands = commands;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { Bukkit.getServer().print("[" + name + "] " + record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    public void onEnable() {}
    public void onDisable() {}

    public Server getServer() { return Bukkit.getServer(); }
    public Logger getLogger() { return logger; }
    public File getDataFolder() { return dataFolder; }
    public Command getCommand(String name) { return commands.get(name); }

    public FileConfiguration getConfig() {
        // The config is read only from the data folder here, while Bukkit also uses the jar's
        // config.yml as defaults for missing keys.
        if (config == null) config = YamlConfiguration.loadConfiguration(configFile());
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException e) {
            Bukkit.getServer().error("saving config.yml", e);
        }
    }

    // Copies config.yml out of the plugin jar, unless the data folder already has one.
    public void saveDefaultConfig() {
        if (configFile().exists()) return;
        dataFolder.mkdirs();
        // If the jar has no config.yml, this fails with a NullPointerException from the null
        // stream, while Bukkit throws IllegalArgumentException naming the missing resource.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, configFile().toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private File configFile() { return new File(dataFolder, "config.yml"); }
}
