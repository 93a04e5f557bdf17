package com.melrelio.module;

import com.melrelio.MelreLioPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Registers, enables, reloads, and disables {@link Module}s, honouring the
 * {@code modules.<id>.enabled} config switch so unwanted features can be
 * removed without code changes.
 */
public final class ModuleManager {

    private final MelreLioPlugin plugin;
    /**
     * Insertion order is kept, so enableAll starts modules in registration order. Registering an
     * id again replaces the module but keeps its first position.
     */
    private final Map<String, Module> registered = new LinkedHashMap<>();
    /**
     * Holds only modules whose enable returned normally, in start order.
     */
    private final List<Module> active = new ArrayList<>();

    public ModuleManager(MelreLioPlugin plugin) {
        this.plugin = plugin;
    }

    /** Registers a module (does not enable it yet). */
    public void register(Module module) {
        registered.put(module.id(), module);
    }

    /**
     * Enables every registered module whose config switch allows it. One
     * module that fails to start never takes the rest of the plugin down.
     */
    public void enableAll() {
        for (Module module : registered.values()) {
            if (!isEnabledInConfig(module)) {
                plugin.getLogger().info("Module '" + module.id() + "' disabled by config.");
                continue;
            }
            try {
                module.enable(plugin);
                // Added only after enable returns, so a module that threw is never reloaded or
                // disabled.
                active.add(module);
                plugin.getLogger().info("Enabled module: " + module.id());
            } catch (ModuleDependencyException e) {
                // An expected dependency gate, not a bug — a one-line notice
                // keeps the console calm during normal operation.
                plugin.getLogger().warning(
                        "Module '" + module.id() + "' stays off: " + e.getMessage());
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE,
                        "Failed to enable module '" + module.id() + "'", e);
            }
        }
    }

    /** Reloads every active module. */
    public void reloadAll() {
        for (Module module : active) {
            try {
                module.reload();
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING,
                        "Error reloading module '" + module.id() + "'", e);
            }
        }
    }

    /** Disables modules in reverse enable order; failures are logged, not fatal. */
    public void disableAll() {
        // Walks backwards so later modules, which may use services of earlier ones, stop first.
        for (int i = active.size() - 1; i >= 0; i--) {
            Module module = active.get(i);
            try {
                module.disable();
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING,
                        "Error disabling module '" + module.id() + "'", e);
            }
        }
        // Cleared even when some disable calls threw, so the next enableAll starts from an empty
        // list.
        active.clear();
    }

    private boolean isEnabledInConfig(Module module) {
        // When the key is absent, enabledByDefault decides.
        return plugin.getConfig().getBoolean(
                "modules." + module.id() + ".enabled", module.enabledByDefault());
    }

    /** Ids of every registered module, regardless of activation. */
    public List<String> registeredIds() {
        return List.copyOf(registered.keySet());
    }

    /** Ids of currently active modules. */
    public List<String> activeIds() {
        // Built fresh on each call, so isActive is a linear scan.
        return active.stream().map(Module::id).toList();
    }

    public boolean isActive(String id) {
        return activeIds().contains(id);
    }
}
