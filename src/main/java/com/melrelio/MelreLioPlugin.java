package com.melrelio;

import com.melrelio.config.Messages;
import com.melrelio.gui.MenuListener;
import com.melrelio.module.ModuleManager;
import com.melrelio.modules.gifts.GiftsModule;
import com.melrelio.modules.pets.PetsModule;

import java.io.File;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin's main class: saves the default files, builds the shared messages and services,
 * and hands the features to the {@link ModuleManager}.
 */
public final class MelreLioPlugin extends JavaPlugin {

    private final ServiceRegistry services = new ServiceRegistry();
    private Messages messages;
    private ModuleManager modules;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        saveIfAbsent("pets.yml");
        saveIfAbsent("messages.yml");
        messages = new Messages(this);
        modules = new ModuleManager(this);
        getServer().getPluginManager().registerEvents(new MenuListener(), this);
        // Pets first: gifts looks up the pets service when it is enabled.
        modules.register(new PetsModule());
        modules.register(new GiftsModule());
        modules.enableAll();
    }

    @Override
    public void onDisable() {
        if (modules != null) {
            modules.disableAll();
        }
    }

    /** {@code /melrelio reload}: re-reads config.yml and messages.yml, then reloads the modules. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Commands of a module that is off fall back to the plugin; only /melrelio is handled here.
        if (!command.getName().equalsIgnoreCase("melrelio")) {
            return false;
        }
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) {
            messages.send(sender, "admin.usage");
            return true;
        }
        reloadConfig();
        messages.reload();
        modules.reloadAll();
        messages.send(sender, "admin.reloaded", Map.of("modules", String.join(", ", modules.activeIds())));
        return true;
    }

    private void saveIfAbsent(String name) {
        if (!new File(getDataFolder(), name).exists()) {
            saveResource(name, false);
        }
    }

    public Messages messages() {
        return messages;
    }

    public ServiceRegistry services() {
        return services;
    }
}
