/*
 * Forwards world and player events to AntiXrayManager so its block index follows the terrain.
 * Chunk loads queue indexing, chunk unloads drop the chunk and its per-chunk state, each
 * block-changing event passes its changed blocks to the manager singly or as a batch, and a player
 * quit triggers per-player cleanup. All handlers run at MONITOR priority, and each one except the
 * quit handler ignores cancelled events, so the manager only sees changes that actually happened.
 */
package me.rendador.vantaac.listener;

import me.rendador.vantaac.VantaACPlugin;
import me.rendador.vantaac.manager.AntiXrayManager;
import me.rendador.vantaac.util.Scheduler;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public class AntiXrayListener implements Listener {

    private final VantaACPlugin plugin;
    private final AntiXrayManager manager;

    public AntiXrayListener(VantaACPlugin plugin, AntiXrayManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Unlike the other handlers this one has no ignoreCancelled, and cleanup is handed to
        // Scheduler.runEntity for the quitting player instead of running inline.
        Scheduler.runEntity(plugin, event.getPlayer(), () -> manager.cleanupPlayer(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkLoad(ChunkLoadEvent event) {
        manager.queueIndex(event.getChunk());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent event) {
        // On each uncancelled unload the chunk leaves the index first, then its per-chunk state is
        // cleaned up.
        manager.removeChunk(event.getChunk());
        manager.cleanupChunk(event.getChunk());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Only placement passes the acting player; breaks and environmental changes below pass
        // null as the player.
        manager.handleBlockChange(event.getPlayer(), event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        manager.handleBlockChange(null, event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Multi-block events pass an origin plus the whole block list in one call: the exploding
        // block or entity's location for explosions, the piston block's location for pistons.
        manager.handleBlockChanges(event.getBlock().getLocation(), event.blockList());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        manager.handleBlockChanges(event.getEntity().getLocation(), event.blockList());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        manager.handleBlockChanges(event.getBlock().getLocation(), event.getBlocks());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        manager.handleBlockChanges(event.getBlock().getLocation(), event.getBlocks());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        manager.handleBlockChange(null, event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBurn(BlockBurnEvent event) {
        manager.handleBlockChange(null, event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockFade(BlockFadeEvent event) {
        manager.handleBlockChange(null, event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLeavesDecay(LeavesDecayEvent event) {
        manager.handleBlockChange(null, event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockSpread(BlockSpreadEvent event) {
        manager.handleBlockChange(null, event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockGrow(BlockGrowEvent event) {
        manager.handleBlockChange(null, event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockForm(BlockFormEvent event) {
        manager.handleBlockChange(null, event.getBlock());
    }
}
