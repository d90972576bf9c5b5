package me.rendador.vantaac.antifreecam.player;

import me.rendador.vantaac.VantaACPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Starts and ends anti-freecam tracking with the player's session; the plugin's 10-tick update
 * follows the player in between, and a world change is followed at once.
 */
public final class PlayerVisibilityListener implements Listener {

    private final VantaACPlugin plugin;
    private final PlayerVisibilityManager visibility;

    public PlayerVisibilityListener(VantaACPlugin plugin, PlayerVisibilityManager visibility) {
        this.plugin = plugin;
        this.visibility = visibility;
    }

    /**
     * Tracking runs on the player's own scheduler, as for players already online at enable, so on
     * Folia it runs on the thread that owns the player.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        plugin.getRefreshScheduler().executeForEntity(player, () -> visibility.track(player));
    }

    /**
     * The event fires before the new world's chunks go out, which are masked with the fill block
     * and world bottom held for the player; waiting for the 10-tick update would mask them with the
     * old world's. The event runs on the thread that owns the player.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        visibility.update(event.getPlayer(), event.getPlayer().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        visibility.untrack(event.getPlayer());
    }
}
