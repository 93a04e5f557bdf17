/*
 * Wraps one YAML file of the data folder. The constructor reads it once, callers change the
 * returned configuration in place, and save writes it back to the same file.
 */
package com.melrelio.storage;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** A YAML file in the plugin's data folder, loaded when the store is built. */
public final class YamlStore {

    private final Plugin plugin;
    private final File file;
    private final YamlConfiguration config;

    public YamlStore(Plugin plugin, String fileName) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), fileName);
        // A missing file yields an empty configuration rather than an exception.
        this.config = YamlConfiguration.loadConfiguration(file);
    }

    public YamlConfiguration config() {
        return config;
    }

    public void save() {
        try {
            config.save(file);
        } catch (IOException exception) {
            // A failed write is only logged: the values in memory stay, and the file keeps its old
            // content.
            plugin.getLogger().log(Level.SEVERE, "Failed to save " + file.getName(), exception);
        }
    }
}
