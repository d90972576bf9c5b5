package me.rendador.vantaac.listener;

import me.rendador.vantaac.VantaACPlugin;
import me.rendador.vantaac.manager.AntiEspManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Drops a quitting viewer's hidden entities, so the manager keeps no state for players who are
 * gone.
 */
public class AntiEspListener implements Listener {

    private final AntiEspManager manager;

    /** The plugin is not needed: the cleanup runs inline, while the player is still online. */
    public AntiEspListener(VantaACPlugin plugin, AntiEspManager manager) {
        this.manager = manager;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        manager.cleanupPlayer(event.getPlayer());
    }
}
