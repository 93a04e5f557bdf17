package com.melrelio.module;

import com.melrelio.MelreLioPlugin;

/**
 * A unit of feature that the {@link ModuleManager} can discover, enable,
 * reload, and disable.
 *
 * <p>Modules are deliberately small: they receive the {@link MelreLioPlugin}
 * instance and use its shared services. Cross-module collaboration happens
 * through services registered with the plugin's services.</p>
 */
public interface Module {

    /** Stable, lowercase identifier used in config ({@code modules.<id>.enabled}). */
    String id();

    /** Whether the module is enabled when the config has no explicit setting. */
    default boolean enabledByDefault() {
        // Returning false here leaves the module off whenever the config has no
        // modules.<id>.enabled key.
        return true;
    }

    /** Start the module: register listeners, commands, services. */
    void enable(MelreLioPlugin plugin) throws Exception;

    /** Re-read config and re-apply optional settings. Default: no-op. */
    default void reload() {
    }

    /** Tear down anything registered in {@link #enable}. Default: no-op. */
    default void disable() {
    }
}
