/*
 * Tracks, per player, whether each chunk was last sent masked, and re-sends chunks whose masking
 * decision from PlayerVisibilityManager has changed. recordSent fills that state; enqueue compares
 * it with the current shouldMaskChunk answer around a centre, drops far chunks, and queues changed
 * chunks (or all of them when forced) nearest first. A repeating task drains up to the configured
 * budget from the queue per run. scheduleRefresh rechecks each key on the chunk's scheduler and
 * hands it to PlayerChunkResender. Nothing is queued until bindVisibility has supplied a
 * visibility manager.
 */
package me.rendador.vantaac.antifreecam.refresh;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import me.rendador.vantaac.antifreecam.config.ConfigurationManager;
import me.rendador.vantaac.antifreecam.player.PlayerVisibilityManager;
import me.rendador.vantaac.util.Scheduler;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class ChunkRefreshScheduler {
    private final Plugin plugin;
    private final ConfigurationManager configurationManager;
    private volatile PlayerVisibilityManager visibilityService;
    /**
     * Player id to packed chunk key (see chunkKey) to whether that chunk was last recorded as sent
     * hidden.
     */
    private final Map<UUID, Map<Long, Boolean>> sentState = new ConcurrentHashMap<>();
    /**
     * Keys that are queued or waiting on a chunk task; a key already present is not queued a
     * second time.
     */
    private final Set<ChunkRefreshKey> pendingRefreshes = ConcurrentHashMap.newKeySet();
    /**
     * Keys that must be re-sent even if the mask state is unchanged when the chunk task runs.
     */
    private final Set<ChunkRefreshKey> forcedRefreshes = ConcurrentHashMap.newKeySet();
    private final Queue<ChunkRefreshKey> refreshQueue = new ConcurrentLinkedQueue<>();
    private final AtomicLong refreshedChunks = new AtomicLong();
    private Scheduler.Task task;
    private volatile boolean loggedFailure;

    public ChunkRefreshScheduler(Plugin plugin, ConfigurationManager configurationManager) {
        this.plugin = plugin;
        this.configurationManager = configurationManager;
    }

    public void bindVisibility(PlayerVisibilityManager visibilityService) {
        this.visibilityService = visibilityService;
    }

    public void start() {
        // A second start while running leaves the existing timer in place.
        if (task != null) return;
        task = Scheduler.runTimer(plugin, this::processBudget, 1L, 1L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }

        // Stopping also drops all tracked and queued state, so a later start begins empty.
        reset();
    }

    public void reset() {
        refreshQueue.clear();
        pendingRefreshes.clear();
        forcedRefreshes.clear();
        sentState.clear();
        refreshedChunks.set(0L);
        loggedFailure = false;
    }

    public void recordSent(UUID playerId, int x, int z, boolean hidden) {
        // Chunk.getChunkKey packs x into the low 32 bits and z into the high 32 bits, which chunkX
        // and chunkZ below unpack.
        sentState.computeIfAbsent(playerId, ignored -> new ConcurrentHashMap<>()).put(chunkKey(x, z), hidden);
    }

    public void forgetSent(UUID playerId) {
        sentState.remove(playerId);
        // Removing the player's keys from all three collections stops any queued entries for them
        // from being processed.
        pendingRefreshes.removeIf(key -> key.playerId().equals(playerId));
        forcedRefreshes.removeIf(key -> key.playerId().equals(playerId));
        refreshQueue.removeIf(key -> key.playerId().equals(playerId));
    }

    public void refresh(Player player) {
        enqueue(player, player == null ? null : player.getLocation(), false);
    }

    public void refresh(Player player, Location center) {
        enqueue(player, center, false);
    }

    public void refreshAll(Player player) {
        enqueue(player, player == null ? null : player.getLocation(), true);
    }

    public void enqueueAll(Player player) {
        refreshAll(player);
    }

    public void enqueueDelta(Player player) {
        refresh(player);
    }

    public void enqueueRestore(Player player) {
        refresh(player);
    }

    public void enqueueAfter(Player player, long delayTicks) {
        // A zero or negative delay runs a forced refresh at once instead of scheduling it on the
        // player's entity scheduler.
        if (delayTicks <= 0L) {
            refreshAll(player);
            return;
        }
        Scheduler.runEntityLater(plugin, player, () -> refreshAll(player), delayTicks);
    }

    private static int viewDistance(Player player) {
        // Sets a floor of 2, so the keep radius in enqueue is at least 5 chunks.
        return Math.max(2, player.getViewDistance());
    }

    private void enqueue(Player player, Location center, boolean force) {
        PlayerVisibilityManager service = this.visibilityService;
        // With no visibility manager, no world or an offline player, nothing is queued.
        if (player == null || center == null || center.getWorld() == null || !player.isOnline() || service == null) return;
        UUID playerId = player.getUniqueId();
        Map<Long, Boolean> sent = sentState.get(playerId);
        // Only chunks already recorded through recordSent can be refreshed; a player with none
        // gets no work.
        if (sent == null || sent.isEmpty()) return;
        UUID worldId = center.getWorld().getUID();
        // An arithmetic shift by 4 floors the block coordinate to a chunk coordinate: block 35
        // gives chunk 2, block -1 gives chunk -1.
        int centerX = center.getBlockX() >> 4;
        int centerZ = center.getBlockZ() >> 4;
        // Example: view distance 10 gives radius 13, so a chunk 14 chunks away on either axis is
        // removed from tracking.
        int radius = viewDistance(player) + 3;
        ArrayList<ChunkRefreshKey> keys = new ArrayList<>();
        // Chunks outside the keep radius are dropped from tracking; the rest are queued when their mask state changed.
        sent.entrySet().removeIf(entry -> {
            long key = entry.getKey();
            int x = chunkX(key);
            int z = chunkZ(key);
            if (Math.abs(x - centerX) > radius || Math.abs(z - centerZ) > radius) return true;
            boolean hidden = service.shouldMaskChunk(playerId, x, z);
            if (force || hidden != entry.getValue()) {
                ChunkRefreshKey refreshKey = new ChunkRefreshKey(playerId, worldId, key);
                if (force) forcedRefreshes.add(refreshKey);
                // If the key is already pending it is not re-added to the queue, but a forced call
                // still marks it forced.
                if (pendingRefreshes.add(refreshKey)) keys.add(refreshKey);
            }
            return false;
        });
        if (keys.isEmpty()) return;
        // Sorting by squared distance puts chunks nearest the centre first without needing square
        // roots.
        keys.sort((a, b) -> Long.compare(distanceSquared(a, centerX, centerZ), distanceSquared(b, centerX, centerZ)));
        refreshQueue.addAll(keys);
    }

    public void executeForEntity(Player player, Runnable action) {
        if (player == null) return;
        Scheduler.runEntity(plugin, player, action);
    }

    public void forgetPlayer(UUID playerId) {
        forgetSent(playerId);
    }

    public int pendingCount() {
        return pendingRefreshes.size();
    }

    public long refreshedCount() {
        return refreshedChunks.get();
    }

    public int trackedPlayerCount() {
        return sentState.size();
    }

    private void processBudget() {
        try {
            // The budget is at least 1, so a zero or negative configured value still drains one
            // key per run.
            int budget = Math.max(1, configurationManager.current().chunkRefreshBudgetPerTick());
            for (int index = 0; index < budget; index++) {
                ChunkRefreshKey key = refreshQueue.poll();
                if (key == null) break;
                scheduleRefresh(key);
            }
        } catch (RuntimeException exception) {
            // Only the first failure is logged; reset clears the flag so a later failure logs
            // again.
            if (!loggedFailure) {
                loggedFailure = true;
                plugin.getLogger().log(Level.WARNING, "Chunk refresh failed, anti-freecam restoration may be incomplete", exception);
            }
        }
    }

    private static long chunkKey(int x, int z) {
        return Chunk.getChunkKey(x, z);
    }

    private static int chunkX(long key) {
        // The cast keeps the low 32 bits, which hold x.
        return (int) key;
    }

    private static int chunkZ(long key) {
        // The unsigned shift moves z down and the cast restores its sign, so a negative z survives
        // the round trip.
        return (int) (key >>> 32);
    }

    private static long distanceSquared(ChunkRefreshKey key, int x, int z) {
        // Working in long keeps the squares from overflowing int for large coordinate differences.
        long dx = key.chunkX() - x;
        long dz = key.chunkZ() - z;
        return (dx * dx) + (dz * dz);
    }

    private void scheduleRefresh(ChunkRefreshKey key) {
        Player player = plugin.getServer().getPlayer(key.playerId());
        World world = plugin.getServer().getWorld(key.worldId());
        PlayerVisibilityManager service = this.visibilityService;
        // Keys whose player or world is gone are discarded, and clearing pending lets a later
        // enqueue queue them again.
        if (player == null || world == null || service == null || !player.isOnline() || !service.isInWorld(key.playerId(), key.worldId())) {
            pendingRefreshes.remove(key);
            forcedRefreshes.remove(key);
            return;
        }
        int x = key.chunkX();
        int z = key.chunkZ();
        Scheduler.runChunk(plugin, world, x, z, () -> {
            // Pending is cleared first so a new enqueue during or after this task can queue the
            // chunk again.
            pendingRefreshes.remove(key);
            boolean forced = forcedRefreshes.remove(key);
            if (!player.isOnline() || !world.isChunkLoaded(x, z)) return;
            Map<Long, Boolean> sent = sentState.get(key.playerId());
            Boolean hadMask = sent == null ? null : sent.get(key.chunkKey());
            // A chunk dropped from tracking after it was queued, by the radius check or
            // forgetSent, is skipped.
            if (hadMask == null) return;
            boolean hidden = service.shouldMaskChunk(key.playerId(), x, z);
            // The mask is checked again at run time, so a state that flipped back since queueing
            // causes no resend unless forced; the counter only grows when the resend reports
            // success.
            if (forced || hadMask != hidden) {
                if (PlayerChunkResender.resend(player, world, x, z)) {
                    refreshedChunks.incrementAndGet();
                }
            }
        });
    }

    public List<String> describe() {
        ArrayList<String> lines = new ArrayList<>(2);
        lines.add("pending refreshes=" + pendingRefreshes.size() + " players=" + sentState.size() + " refreshed=" + refreshedChunks.get());
        lines.addAll(PlayerChunkResender.describe());
        return lines;
    }
}
