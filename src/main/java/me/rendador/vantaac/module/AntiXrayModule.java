/*
 * Runs anti-xray as a module. Each onEnable builds an AntiXrayManager, registers a Bukkit listener
 * bound to it and starts its scan. A PacketEvents sound and particle listener is created on the
 * first enable only and stays registered across later cycles. onDisable shuts the manager down and
 * unregisters only the Bukkit listener. setEnabled pauses or resumes the scan of the current
 * manager.
 */
package me.rendador.vantaac.module;

import com.github.retrooper.packetevents.PacketEvents;

import me.rendador.vantaac.VantaACPlugin;
import me.rendador.vantaac.listener.AntiXrayListener;
import me.rendador.vantaac.listener.SoundParticleListener;
import me.rendador.vantaac.manager.AntiXrayManager;
import me.rendador.vantaac.manager.DeepShieldConfig;

import org.bukkit.event.HandlerList;

public class AntiXrayModule implements Module {

    private final VantaACPlugin plugin;
    private final DeepShieldConfig dsConfig;
    private AntiXrayManager manager;
    private AntiXrayListener listener;
    /**
     * Built from the shared config rather than the manager, which is why it can outlive each
     * manager.
     */
    private SoundParticleListener soundParticleListener;
    private boolean enabled;

    public AntiXrayModule(final VantaACPlugin plugin, final DeepShieldConfig dsConfig) {
        this.plugin = plugin;
        this.dsConfig = dsConfig;
    }

    @Override
    public String getName() {
        return "AntiXray";
    }

    @Override
    public void onEnable() {
        this.manager = new AntiXrayManager(plugin, dsConfig);

        this.listener = new AntiXrayListener(plugin, this.manager);
        plugin.getServer().getPluginManager().registerEvents(this.listener, plugin);

        // The null check keeps repeated enable cycles from registering a second packet listener,
        // since onDisable leaves this one in place.
        if (this.soundParticleListener == null) {
            this.soundParticleListener = new SoundParticleListener(plugin, dsConfig);
            PacketEvents.getAPI().getEventManager().registerListener(this.soundParticleListener);
        }

        this.manager.startScan();

        plugin.getLogger().info("Anti-Xray module enabled (chunk, block, sound and particle filtering).");
        this.enabled = true;
    }

    @Override
    public void onDisable() {
        if (this.manager != null) {
            // onDisable calls shutdown, while setEnabled(false) calls only stopTask, so a paused
            // manager can resume but a shut-down one is replaced at the next onEnable.
            this.manager.shutdown();
        }
        // The Bukkit listener belongs to this manager; the next onEnable registers a new one.
        if (this.listener != null) {
            HandlerList.unregisterAll(this.listener);
        }

        plugin.getLogger().info("Anti-Xray module disabled.");
        this.enabled = false;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
        // Before the first onEnable the manager is null and only the flag changes.
        if (this.manager != null) {
            if (enabled) {
                this.manager.startScan();
                // What stopTask revealed becomes filler again only when the chunks are sent anew,
                // masked; each chunk sent then lets the scan reveal what is in sight.
                if (plugin.getRefreshScheduler() != null) {
                    plugin.getServer().getOnlinePlayers().forEach(plugin.getRefreshScheduler()::refreshAll);
                }
            } else {
                this.manager.stopTask();
            }
        }
    }

    public AntiXrayManager getManager() {
        return this.manager;
    }
}
