/*
 * Owns one AntiEspManager and its listener per enable cycle, while setEnabled pauses or resumes
 * the manager's scan and leaves the listener registered.
 */
package me.rendador.vantaac.module;

import me.rendador.vantaac.VantaACPlugin;
import me.rendador.vantaac.listener.AntiEspListener;
import me.rendador.vantaac.manager.AntiEspManager;
import me.rendador.vantaac.manager.DeepShieldConfig;

import org.bukkit.event.HandlerList;

/**
 * Connects AntiEspManager to its Bukkit listener. Every onEnable builds a new manager and
 * registers a new listener; onDisable stops the scan task and unregisters that listener, so no
 * stale one keeps feeding an old manager.
 */
public class AntiEspModule implements Module {

    private final VantaACPlugin plugin;
    private final DeepShieldConfig dsConfig;
    private AntiEspManager manager;
    private AntiEspListener listener;
    private boolean enabled;

    public AntiEspModule(final VantaACPlugin plugin, final DeepShieldConfig dsConfig) {
        this.plugin = plugin;
        this.dsConfig = dsConfig;
    }

    @Override
    public String getName() {
        return "AntiEsp";
    }

    @Override
    public void onEnable() {
        // A second onEnable without an onDisable in between would drop the old listener reference
        // while it stays registered.
        this.manager = new AntiEspManager(plugin, dsConfig);

        this.listener = new AntiEspListener(plugin, this.manager);
        plugin.getServer().getPluginManager().registerEvents(this.listener, plugin);
        // The scan starts only after the listener is registered.
        this.manager.startScan();

        // The on/off reports only anti-esp.enabled; the module itself is active either way.
        plugin.getLogger().info("Anti-ESP module loaded (line-of-sight obfuscation "
                + (this.dsConfig.isAntiEspEnabled() ? "on" : "off") + ", entity hiding below the anti-freecam cut always on).");
        this.enabled = true;
    }

    @Override
    public void onDisable() {
        if (this.manager != null) {
            this.manager.stopTask();
        }
        if (this.listener != null) {
            HandlerList.unregisterAll(this.listener);
        }

        plugin.getLogger().info("Anti-ESP Module disabled!");
        this.enabled = false;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        // Before the first onEnable the manager is null and only the flag changes; the listener
        // keeps receiving events while the scan is stopped.
        this.enabled = enabled;
        if (this.manager != null) {
            if (enabled) this.manager.startScan();
            else this.manager.stopTask();
        }
    }

    public AntiEspManager getManager() {
        // Null until the first onEnable, and a new instance after each one.
        return this.manager;
    }
}
