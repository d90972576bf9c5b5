package me.rendador.vantaac.antifreecam.config;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Thread-safe access to the anti-freecam section of config.yml. Settings are an
 * immutable snapshot, so the packet thread and tick tasks always read one
 * coherent configuration.
 */
public final class ConfigurationManager {

    private final JavaPlugin plugin;
    /**
     * Volatile so a snapshot swapped in by reload() is seen by the packet thread and tick tasks.
     */
    private volatile AntiFreecamSettings settings;

    public ConfigurationManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // Invalid values throw IllegalArgumentException to the caller here. Only reload() catches
        // it.
        this.settings = AntiFreecamSettings.from(plugin.getConfig());
    }

    public AntiFreecamSettings current() {
        return settings;
    }

    /**
     * Reloads the whole config and replaces the anti-freecam settings; invalid
     * values keep the previous settings.
     */
    public void reload() {
        // The whole config.yml is reloaded even when the anti-freecam values are then rejected.
        plugin.reloadConfig();
        try {
            this.settings = AntiFreecamSettings.from(plugin.getConfig());
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Invalid antifreecam configuration, keeping previous values: " + exception.getMessage());
        }
    }
}
