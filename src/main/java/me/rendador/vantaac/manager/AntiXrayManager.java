/*
 * Hides valuable ores from each player until a ray from the player's eye can reach them, by
 * sending fake filler blocks in their place and the real block data once a block comes into view.
 * Loaded chunks are copied into snapshots and indexed on a worker pool into per-chunk bit sets of
 * protected and occluding blocks, kept per world in chunkMap. Block edits feed a dirty set that a
 * per-tick task folds back into that index. A timer dispatches at most one scan per player at a
 * time to the workers, which walk protected bits near the eye, step rays through the occluding
 * bits, and remember in PlayerData which blocks that client was shown for real. Block packets are
 * handed back to the player's own scheduler, and startScan must run before any scans or dirty
 * processing happen.
 */
package me.rendador.vantaac.manager;

import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import me.rendador.vantaac.VantaACPlugin;
import me.rendador.vantaac.luckperms.LuckPermsIntegration;
import me.rendador.vantaac.util.FakeBlocks;
import me.rendador.vantaac.util.Scheduler;
import me.rendador.vantaac.util.TransparentBlocks;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class AntiXrayManager {

    /**
     * Squared 40-block radius for revealInstant: players whose position lies within 40 blocks of
     * the origin (distance squared at most 1600) get a forced rescan.
     */
    private static final double REVEAL_INSTANT_RADIUS_SQ = 40.0 * 40.0;
    /**
     * Lower bound between two dispatched scans of one player, ignored when a forced update is
     * pending.
     */
    private static final long MIN_SCAN_INTERVAL_MILLIS = 100L;
    /**
     * A stationary player is still rescanned this often, since the early exit in
     * updateForPlayerAsync only holds while less than this has passed since the last full pass.
     */
    private static final long STATIONARY_RESCAN_MILLIS = 1000L;
    /**
     * Eye movement below 0.25 blocks (squared 0.0625) counts as standing still for the skip test.
     */
    private static final double MOVE_THRESHOLD_SQ = 0.25 * 0.25;
    /**
     * Yaw and pitch changes under this many degrees count as not turning.
     */
    private static final float TURN_THRESHOLD_DEGREES = 10.0f;
    /**
     * How long a bypass permission result is reused before it is checked again.
     */
    private static final long BYPASS_CACHE_MILLIS = 1000L;
    /**
     * Per-chunk cooldown for requestIndexNearby, so a player standing in an unindexed chunk does
     * not queue the same nine chunks on every scan.
     */
    private static final long INDEX_REQUEST_COOLDOWN_MILLIS = 5000L;

    /**
     * Number of chunks drainPendingIndex may start indexing per tick; chunks skipped as unloaded
     * or already indexed do not use it up.
     */
    private static final int INDEX_BUDGET_PER_TICK = 16;

    /**
     * processDirtyBlocks handles a quarter of the dirty set per tick, held between these two
     * bounds.
     */
    private static final int DIRTY_BLOCK_MIN_BUDGET = 64;
    private static final int DIRTY_BLOCK_MAX_BUDGET = 1024;
    /**
     * Once this many blocks are waiting, further edits are recorded by chunk in overflowChunks
     * instead.
     */
    private static final int DIRTY_BLOCK_LIMIT = 16384;
    /**
     * Overflowed chunks reindexed whole per tick.
     */
    private static final int OVERFLOW_REINDEX_PER_TICK = 4;

    /**
     * Probe offsets for a block target: its centre, and four points 0.05 beyond each horizontal
     * face at mid-height, whose cells are the side neighbours, so a ray that reaches an open cell
     * beside the block counts as seeing it.
     */
    private static final double[][] BLOCK_PROBES = {
        {0.5, 0.5, 0.5},
        {-0.05, 0.5, 0.5},
        {1.05, 0.5, 0.5},
        {0.5, 0.5, -0.05},
        {0.5, 0.5, 1.05}
    };

    /**
     * Probe offsets for a point target: the centre and four corner-near points of a unit cube,
     * added to the target coordinates.
     */
    private static final double[][] POINT_PROBES = {
        {0.5, 0.5, 0.5},
        {0.1, 0.1, 0.1},
        {0.9, 0.9, 0.9},
        {0.1, 0.9, 0.1},
        {0.9, 0.1, 0.9}
    };

    private final VantaACPlugin plugin;
    private final DeepShieldConfig dsConfig;

    private volatile boolean enabled = true;

    /**
     * World UID to chunk key to that chunk's index; a chunk with no entry is treated as unknown or
     * as opaque depending on the caller.
     */
    private final Map<UUID, Map<Long, ChunkData>> chunkMap = new ConcurrentHashMap<>();
    /**
     * Per-player scan state; removing an entry makes the next scan for that player start from an
     * empty visible set.
     */
    private final Map<UUID, PlayerData> playerData = new ConcurrentHashMap<>();
    private final Map<UUID, BypassEntry> bypassCache = new ConcurrentHashMap<>();
    /**
     * Each material is checked once; entries stay until clearIndex.
     */
    private final Map<Material, Boolean> occludingCache = new ConcurrentHashMap<>();
    /**
     * One shared BlockData per filler material, reused across fake-block packets.
     */
    private final Map<Material, BlockData> fakeDataCache = new ConcurrentHashMap<>();
    /**
     * Last time a block in each world changed, compared against each player's lastWorldChangeSeen
     * to force a pass even when the player has not moved.
     */
    private final Map<UUID, Long> worldChangeMillis = new ConcurrentHashMap<>();
    /**
     * When each chunk was last requested by requestIndexNearby.
     */
    private final Map<ChunkRef, Long> indexRequests = new ConcurrentHashMap<>();
    /**
     * Chunks with an index task running, so duplicate non-forced requests are dropped.
     */
    private final Set<ChunkRef> indexInFlight = ConcurrentHashMap.newKeySet();
    /**
     * Block positions edited since they were last processed, waiting for processDirtyBlocks.
     */
    private final Set<DirtyBlock> dirtyBlocks = ConcurrentHashMap.newKeySet();
    /**
     * Chunks to reindex whole because dirtyBlocks was full.
     */
    private final Set<ChunkRef> overflowChunks = ConcurrentHashMap.newKeySet();

    /**
     * Chunks waiting for drainPendingIndex; a plain deque that is filled only where
     * Scheduler.isFolia() is false.
     */
    private final ArrayDeque<Chunk> pendingIndexChunks = new ArrayDeque<>();

    private ExecutorService workerPool;

    private Scheduler.Task obfuscationTask;
    private Scheduler.Task dirtyBlockTask;
    private Scheduler.Task indexDrainTask;

    /**
     * Immutable snapshot of loaded worlds by UID, swapped whole by refreshKnownWorlds so readers
     * on any thread see a complete map; a world loaded later is missing until the next refresh.
     */
    private volatile Map<UUID, World> knownWorlds = Map.of();

    /**
     * The worker pool is created here so indexing calls made before startScan have somewhere to
     * run.
     */
    public AntiXrayManager(VantaACPlugin plugin, DeepShieldConfig dsConfig) {
        this.plugin = plugin;
        this.dsConfig = dsConfig;
        ensurePool();
    }

    /**
     * Packs a block's position within its chunk column into one bit index, 4 bits each for X and Z
     * under the height. For relY 70, relX 3, relZ 9 this gives 70 * 256 + 3 * 16 + 9 = 17977; the
     * scan loops unpack it with >> 8, (>> 4) & 15 and & 15.
     */
    private static int bitIndex(int relY, int relX, int relZ) {
        return (relY << 8) | (relX << 4) | relZ;
    }

    /**
     * A block occludes for ray tests only when the material itself occludes and TransparentBlocks
     * does not list it; the answer is cached per material.
     */
    private boolean isOccludingCached(Material material) {
        return occludingCache.computeIfAbsent(material,
            m -> m.isOccluding() && !TransparentBlocks.isTransparent(m));
    }

    /**
     * Recreates the pool when it is missing or shut down, so indexing keeps working after
     * shutdown. Thread count comes from config, or if that is zero or less from a quarter of the
     * cores held between 2 and 4, then capped at cores minus one and raised to at least one: 8
     * cores with no setting give max(2, min(4, 2)) = 2 threads, while 2 cores give min(2, 1) = 1.
     */
    private void ensurePool() {
        if (workerPool == null || workerPool.isShutdown() || workerPool.isTerminated()) {
            int cores = Runtime.getRuntime().availableProcessors();
            int threads = dsConfig.getWorkerThreads();
            if (threads <= 0) {
                threads = Math.max(2, Math.min(4, cores / 4));
            }
            threads = Math.max(1, Math.min(threads, cores - 1));
            AtomicInteger counter = new AtomicInteger();
            // Daemon threads do not keep the JVM alive, and one step below normal priority they
            // yield to server threads.
            ThreadFactory factory = runnable -> {
                Thread thread = new Thread(runnable, "VantaAC-Worker-" + counter.incrementAndGet());
                thread.setDaemon(true);
                thread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
                return thread;
            };
            workerPool = Executors.newFixedThreadPool(threads, factory);
        }
    }

    /**
     * Rebuilt by clearIndex, reindexLoadedTerrain and startScan.
     */
    private void refreshKnownWorlds() {
        HashMap<UUID, World> worlds = new HashMap<>();
        for (World world : Bukkit.getWorlds()) {
            worlds.put(world.getUID(), world);
        }
        knownWorlds = Map.copyOf(worlds);
    }

    /**
     * The LuckPerms integration decides bypass when the plugin has one; otherwise the Bukkit
     * permission vantaac.bypass does.
     */
    private boolean hasBypassPermission(Player player) {
        LuckPermsIntegration lp = plugin.getLuckPermsIntegration();
        if (lp != null) {
            return lp.hasBypassPermission(player);
        }
        return player.hasPermission("vantaac.bypass");
    }

    /**
     * Serves the last answer for up to one second, so scans and hidden-block queries do not hit
     * the permission system each time; a permission change takes effect within that second.
     */
    private boolean hasBypassCached(Player player) {
        long now = System.currentTimeMillis();
        BypassEntry entry = bypassCache.get(player.getUniqueId());
        if (entry != null && now - entry.checkedAt < BYPASS_CACHE_MILLIS) {
            return entry.bypass;
        }
        boolean bypass = hasBypassPermission(player);
        bypassCache.put(player.getUniqueId(), new BypassEntry(bypass, now));
        return bypass;
    }

    private void markWorldChanged(World world) {
        worldChangeMillis.put(world.getUID(), System.currentTimeMillis());
    }

    /**
     * Drops all indexed chunks and player state without sending anything, so each client keeps
     * whatever real or fake blocks it was last sent until a rescan or chunk resend.
     */
    public void clearIndex() {
        chunkMap.clear();
        playerData.clear();
        bypassCache.clear();
        dirtyBlocks.clear();
        overflowChunks.clear();
        worldChangeMillis.clear();
        indexRequests.clear();
        indexInFlight.clear();
        occludingCache.clear();
        refreshKnownWorlds();
    }

    /**
     * Where isFolia() is false, every loaded chunk of each enabled world is queued and the drain
     * task starts up to 16 of them per tick; otherwise each online player's own scheduler indexes
     * the 17 by 17 chunks around them. indexChunk skips chunks already indexed, so calling this
     * again only picks up what is missing.
     */
    public void reindexLoadedTerrain() {
        ensurePool();
        refreshKnownWorlds();
        if (!Scheduler.isFolia()) {
            pendingIndexChunks.clear();
            for (World world : Bukkit.getWorlds()) {
                if (!dsConfig.isEnabledWorld(world)) {
                    continue;
                }
                for (Chunk chunk : world.getLoadedChunks()) {
                    pendingIndexChunks.add(chunk);
                }
            }
            ensureDrainTask();
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            Scheduler.runEntity(plugin, player, () -> indexAround(player));
        }
    }

    /**
     * Old timers are cancelled first so repeated calls do not stack tasks. Every online player
     * gets one forced scan right away; after that the timer runs every scan-interval ticks, at
     * least 1, and while config has the module on it dispatches a normal scan for each player.
     */
    public void startScan() {
        enabled = true;
        ensurePool();
        refreshKnownWorlds();
        if (obfuscationTask != null) {
            obfuscationTask.cancel();
        }
        if (dirtyBlockTask != null) {
            dirtyBlockTask.cancel();
        }
        dirtyBlockTask = Scheduler.runTimer(plugin, this::processDirtyBlocks, 1L, 1L);
        reindexLoadedTerrain();
        for (Player player : Bukkit.getOnlinePlayers()) {
            dispatchScan(player, true);
        }
        long interval = Math.max(1L, dsConfig.getScanInterval());
        obfuscationTask = Scheduler.runTimer(plugin, () -> {
            if (!enabled || !dsConfig.isEnabled()) {
                return;
            }
            for (Player player : Bukkit.getOnlinePlayers()) {
                dispatchScan(player, false);
            }
        }, 1L, interval);
    }

    /**
     * Besides stopping the timers and emptying the queues, sends each online player the real data
     * of indexed protected blocks around them, so the fakes near them are replaced.
     */
    public void stopTask() {
        enabled = false;
        if (obfuscationTask != null) {
            obfuscationTask.cancel();
            obfuscationTask = null;
        }
        if (dirtyBlockTask != null) {
            dirtyBlockTask.cancel();
            dirtyBlockTask = null;
        }
        if (indexDrainTask != null) {
            indexDrainTask.cancel();
            indexDrainTask = null;
        }
        pendingIndexChunks.clear();
        dirtyBlocks.clear();
        overflowChunks.clear();
        for (Player player : Bukkit.getOnlinePlayers()) {
            revealAll(player);
        }
    }

    public boolean isRunning() {
        return enabled;
    }

    /**
     * Waits up to two seconds for running index and scan tasks, then interrupts the rest; an
     * interrupt during the wait also forces shutdownNow and keeps the thread's interrupt flag set.
     */
    public void shutdown() {
        stopTask();
        if (workerPool != null && !workerPool.isShutdown()) {
            workerPool.shutdown();
            try {
                if (!workerPool.awaitTermination(2, TimeUnit.SECONDS)) {
                    workerPool.shutdownNow();
                }
            } catch (InterruptedException e) {
                workerPool.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The chunk is found by shifting by 4, which rounds negatives down: x = -1 falls in chunk -1.
     */
    private void markDirty(World world, int x, int y, int z) {
        if (world == null) {
            return;
        }
        // With the set full, the whole chunk is queued for reindexing instead, so edits are
        // coarsened rather than dropped.
        if (dirtyBlocks.size() >= DIRTY_BLOCK_LIMIT) {
            overflowChunks.add(new ChunkRef(world.getUID(), Chunk.getChunkKey(x >> 4, z >> 4)));
            return;
        }
        dirtyBlocks.add(new DirtyBlock(world.getUID(), x, y, z));
    }

    /**
     * Runs every tick; while disabled it just empties both queues.
     */
    private void processDirtyBlocks() {
        if (!enabled) {
            dirtyBlocks.clear();
            overflowChunks.clear();
            return;
        }
        // Budget examples: 100 waiting gives 25, raised to 64; 1000 gives 250; 10000 gives 2500,
        // lowered to 1024.
        int budget = Math.max(DIRTY_BLOCK_MIN_BUDGET, Math.min(DIRTY_BLOCK_MAX_BUDGET,
            dirtyBlocks.size() / 4));
        Iterator<DirtyBlock> iterator = dirtyBlocks.iterator();
        // Each entry is removed before its work runs, so a block edited again meanwhile is added
        // back and handled later.
        while (iterator.hasNext() && budget-- > 0) {
            DirtyBlock dirty = iterator.next();
            iterator.remove();
            World world = knownWorlds.get(dirty.worldId());
            if (world == null) {
                continue;
            }
            int chunkX = dirty.x() >> 4;
            int chunkZ = dirty.z() >> 4;
            // Refreshes the block's own index bits and its six face neighbours, then stamps the
            // world so stationary players get rescanned.
            Runnable work = () -> {
                if (!enabled || !world.isChunkLoaded(chunkX, chunkZ)) {
                    return;
                }
                Block live = world.getBlockAt(dirty.x(), dirty.y(), dirty.z());
                refreshIndexFor(live);
                refreshNeighbors(live);
                markWorldChanged(world);
            };
            // Where isFolia() is true the work must run on the chunk's region thread; otherwise it
            // runs inline within this tick.
            if (Scheduler.isFolia()) {
                Scheduler.runChunk(plugin, world, chunkX, chunkZ, work);
            } else {
                work.run();
            }
        }
        if (!overflowChunks.isEmpty()) {
            int reindexBudget = OVERFLOW_REINDEX_PER_TICK;
            Iterator<ChunkRef> overflow = overflowChunks.iterator();
            while (overflow.hasNext() && reindexBudget-- > 0) {
                ChunkRef ref = overflow.next();
                overflow.remove();
                World world = knownWorlds.get(ref.worldId());
                if (world == null) {
                    continue;
                }
                // Chunk keys hold chunk X in the low 32 bits and chunk Z in the high 32 bits, so
                // the two casts recover both.
                int chunkX = (int) ref.chunkKey();
                int chunkZ = (int) (ref.chunkKey() >> 32);
                Scheduler.runChunk(plugin, world, chunkX, chunkZ, () -> {
                    if (!enabled || !world.isChunkLoaded(chunkX, chunkZ)) {
                        return;
                    }
                    // force replaces the existing entry, which a plain request would leave in
                    // place.
                    indexChunk(world.getChunkAt(chunkX, chunkZ), true);
                });
            }
        }
    }

    /**
     * Chunks in disabled worlds, or with the module off, are not indexed here. Where isFolia() is
     * true the snapshot is taken at once on the caller's thread; otherwise the chunk waits in the
     * deque for the drain timer.
     */
    public void queueIndex(Chunk chunk) {
        if (!dsConfig.isEnabled() || !dsConfig.isEnabledWorld(chunk.getWorld())) {
            return;
        }
        if (Scheduler.isFolia()) {
            indexChunk(chunk);
            return;
        }
        pendingIndexChunks.add(chunk);
        ensureDrainTask();
    }

    /**
     * Starts the per-tick drain only when none is running and there is work; drainPendingIndex
     * cancels it once the deque is empty.
     */
    private void ensureDrainTask() {
        if (indexDrainTask == null && !pendingIndexChunks.isEmpty()) {
            indexDrainTask = Scheduler.runTimer(plugin, this::drainPendingIndex, 1L, 1L);
        }
    }

    /**
     * Polls until 16 chunks have been started or the deque is empty; unloaded chunks and chunks
     * indexChunk declines are dropped without counting, and an exception from one chunk does not
     * stop the rest.
     */
    private void drainPendingIndex() {
        int budget = INDEX_BUDGET_PER_TICK;
        while (budget > 0 && !pendingIndexChunks.isEmpty()) {
            Chunk chunk = pendingIndexChunks.poll();
            if (chunk == null || !chunk.isLoaded()) {
                continue;
            }
            try {
                if (indexChunk(chunk, false)) {
                    budget--;
                }
            } catch (RuntimeException ignored) {
            }
        }
        if (pendingIndexChunks.isEmpty() && indexDrainTask != null) {
            indexDrainTask.cancel();
            indexDrainTask = null;
        }
    }

    /**
     * Covers the 17 by 17 chunks within 8 chunks of the player, each queued to its own region so
     * the chunk is read on the thread that owns it; unloaded chunks are skipped.
     */
    private void indexAround(Player player) {
        World world = player.getWorld();
        Location location = player.getLocation();
        int centerX = location.getBlockX() >> 4;
        int centerZ = location.getBlockZ() >> 4;
        for (int offsetX = -8; offsetX <= 8; offsetX++) {
            for (int offsetZ = -8; offsetZ <= 8; offsetZ++) {
                int chunkX = centerX + offsetX;
                int chunkZ = centerZ + offsetZ;
                Scheduler.runRegion(plugin, new Location(world, chunkX << 4, 0, chunkZ << 4), () -> {
                    if (world.isChunkLoaded(chunkX, chunkZ)) {
                        indexChunk(world.getChunkAt(chunkX, chunkZ));
                    }
                });
            }
        }
    }

    /**
     * Non-forced indexing: a chunk already indexed or already being indexed is left alone.
     */
    public void indexChunk(Chunk chunk) {
        indexChunk(chunk, false);
    }

    /**
     * Reads the chunk into a snapshot on the caller's thread and leaves the per-block pass to a
     * worker. Without force, an indexed chunk or one already in flight returns false; force
     * replaces the entry and skips the in-flight check. Returns true once a snapshot was taken,
     * which drainPendingIndex counts against its budget.
     */
    public boolean indexChunk(Chunk chunk, boolean force) {
        World world = chunk.getWorld();
        if (!dsConfig.isEnabled() || !dsConfig.isEnabledWorld(world)) {
            return false;
        }
        ensurePool();
        UUID worldUid = world.getUID();
        Map<Long, ChunkData> worldIndex = chunkMap.computeIfAbsent(worldUid, k -> new ConcurrentHashMap<>());
        long chunkKey = chunk.getChunkKey();
        if (!force && worldIndex.containsKey(chunkKey)) {
            return false;
        }
        ChunkRef ref = new ChunkRef(worldUid, chunkKey);
        if (!force && !indexInFlight.add(ref)) {
            return false;
        }
        int minHeight = world.getMinHeight();
        int maxHeight = world.getMaxHeight();
        ChunkSnapshot snapshot;
        try {
            // Only block data is needed, so height map and biome data are left out. If
            // snapshotting throws, the in-flight mark is released so a later request can retry.
            snapshot = chunk.getChunkSnapshot(false, false, false);
        } catch (RuntimeException ignored) {
            indexInFlight.remove(ref);
            return false;
        }
        // Runs on a worker thread.
        Runnable indexTask = () -> {
            try {
                // Checked again on the worker, since another task may have stored this chunk after
                // the request was made.
                if (!force && worldIndex.containsKey(chunkKey)) {
                    return;
                }
                final BitSet protectedBits = new BitSet();
            final BitSet occludingBits = new BitSet();
            final HashMap<Integer, BlockData> originalBlocks = new HashMap<>();
            final HashMap<Integer, Material> fillers = new HashMap<>();
            // A section is 16 layers: a world from -64 to 320 has 24 sections and relY runs from 0
            // to 383. Empty sections are skipped, which leaves their bits clear.
            int sectionCount = (maxHeight - minHeight) / 16;
            for (int section = 0; section < sectionCount; section++) {
                if (snapshot.isSectionEmpty(section)) {
                    continue;
                }
                int baseY = minHeight + section * 16;
                for (int localY = 0; localY < 16 && baseY + localY < maxHeight; localY++) {
                    int y = baseY + localY;
                    int relY = y - minHeight;
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            Material type = snapshot.getBlockType(x, y, z);
                            int bit = bitIndex(relY, x, z);
                            if (isOccludingCached(type)) {
                                occludingBits.set(bit);
                            }
                            // For each valuable block the real BlockData is kept for revealing it
                            // later, and a filler chosen from its neighbours for hiding it.
                            if (dsConfig.isValuable(type)) {
                                protectedBits.set(bit);
                                originalBlocks.put(bit, snapshot.getBlockData(x, y, z));
                                Material filler = dominantFiller(x, y, z, minHeight, maxHeight,
                                    (sx, sy, sz) -> snapshot.getBlockType(sx, sy, sz));
                                if (filler != null) {
                                    fillers.put(bit, filler);
                                }
                            }
                        }
                    }
                }
            }
            // A chunk with nothing valuable and nothing occluding gets no entry, so it still
            // counts as unindexed: rays into it end blocked or unknown, and later requests index
            // it again.
            if (protectedBits.isEmpty() && occludingBits.isEmpty()) {
                return;
            }
            ChunkData chunkData = new ChunkData(chunkKey, minHeight);
            chunkData.init(protectedBits, occludingBits, originalBlocks, fillers);
            boolean inserted;
            if (force) {
                worldIndex.put(chunkKey, chunkData);
                inserted = true;
            } else {
                // putIfAbsent keeps an entry another task stored first.
                inserted = worldIndex.putIfAbsent(chunkKey, chunkData) == null;
            }
            // A new index can change what each player may see in this chunk, so a rescan is forced.
            // What their clients were sent real stays known, so the rescan can hide it again.
            if (inserted) {
                invalidateVisibleBeliefs(worldUid, chunkKey);
                worldChangeMillis.put(worldUid, System.currentTimeMillis());
            }
            } catch (RuntimeException ignored) {
            } finally {
                indexInFlight.remove(ref);
            }
        };
        // If the pool rejects the task, the in-flight mark is dropped so the chunk can be
        // requested again.
        try {
            workerPool.submit(indexTask);
        } catch (RuntimeException ignored) {
            indexInFlight.remove(ref);
        }
        return true;
    }

    /**
     * The entry goes at once, and again 20 ticks later on the chunk's thread if the chunk is still
     * unloaded, which clears an entry that an index task still running at unload time may have
     * stored after the first removal.
     */
    public void removeChunk(Chunk chunk) {
        World world = chunk.getWorld();
        long chunkKey = chunk.getChunkKey();
        Map<Long, ChunkData> worldIndex = chunkMap.get(world.getUID());
        if (worldIndex != null) {
            worldIndex.remove(chunkKey);
        }
        int chunkX = chunk.getX();
        int chunkZ = chunk.getZ();
        Scheduler.runChunkLater(plugin, world, chunkX, chunkZ, () -> {
            if (world.isChunkLoaded(chunkX, chunkZ)) {
                return;
            }
            Map<Long, ChunkData> index = chunkMap.get(world.getUID());
            if (index != null) {
                index.remove(chunkKey);
            }
        }, 20L);
    }

    /**
     * Forgets what each player in that world was shown in the chunk, and their miss counts,
     * without forcing a rescan.
     */
    public void cleanupChunk(Chunk chunk) {
        long chunkKey = chunk.getChunkKey();
        UUID worldUid = chunk.getWorld().getUID();
        for (PlayerData data : playerData.values()) {
            if (!worldUid.equals(data.worldId)) {
                continue;
            }
            data.visible.remove(chunkKey);
            data.buffer.remove(chunkKey);
        }
    }

    /**
     * Called when a new index entry lands: miss counts for the chunk reset, and any player that
     * had blocks there shown real gets a forced rescan.
     */
    private void invalidateVisibleBeliefs(UUID worldUid, long chunkKey) {
        for (PlayerData data : playerData.values()) {
            if (!worldUid.equals(data.worldId)) {
                continue;
            }
            data.buffer.remove(chunkKey);
            Set<Integer> shown = data.visible.get(chunkKey);
            if (shown != null && !shown.isEmpty()) {
                data.forceUpdate.set(true);
            }
        }
    }

    /**
     * True when the chunk under the player's feet has an index entry.
     */
    private boolean isChunkIndexed(Player player) {
        Map<Long, ChunkData> worldIndex = chunkMap.get(player.getWorld().getUID());
        if (worldIndex == null) {
            return false;
        }
        Location location = player.getLocation();
        return worldIndex.containsKey(Chunk.getChunkKey(location.getBlockX() >> 4, location.getBlockZ() >> 4));
    }

    /**
     * Requests the 3 by 3 chunks around the player, each on its own chunk thread and at most once
     * per 5 seconds per chunk.
     */
    private void requestIndexNearby(Player player) {
        World world = player.getWorld();
        Location location = player.getLocation();
        int centerX = location.getBlockX() >> 4;
        int centerZ = location.getBlockZ() >> 4;
        long now = System.currentTimeMillis();
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                int chunkX = centerX + offsetX;
                int chunkZ = centerZ + offsetZ;
                ChunkRef ref = new ChunkRef(world.getUID(), Chunk.getChunkKey(chunkX, chunkZ));
                Long requestedAt = indexRequests.get(ref);
                if (requestedAt != null && now - requestedAt < INDEX_REQUEST_COOLDOWN_MILLIS) {
                    continue;
                }
                indexRequests.put(ref, now);
                Scheduler.runChunk(plugin, world, chunkX, chunkZ, () -> {
                    if (!enabled || !world.isChunkLoaded(chunkX, chunkZ)) {
                        return;
                    }
                    indexChunk(world.getChunkAt(chunkX, chunkZ));
                });
            }
        }
        // Stale requests are pruned only after the map grows past 4096 entries, which keeps the
        // common path free of a full sweep.
        if (indexRequests.size() > 4096) {
            indexRequests.values().removeIf(at -> now - at >= INDEX_REQUEST_COOLDOWN_MILLIS);
        }
    }

    /**
     * Lets dominantFiller read neighbour types from a snapshot or from the live world.
     */
    @FunctionalInterface
    private interface BlockTypeLookup {
        Material typeAt(int x, int y, int z);
    }

    /**
     * Picks the filler material that most surrounds a block. Each of the up to 26 neighbours
     * inside the same chunk column and height range whose type config accepts as filler adds 4
     * minus the number of axes it is offset on: 3 for a face neighbour, 2 for an edge, 1 for a
     * corner. Returns null when no neighbour qualifies.
     */
    private Material dominantFiller(int x, int y, int z, int minHeight, int maxHeight, BlockTypeLookup lookup) {
        Material[] types = new Material[26];
        int[] weights = new int[26];
        int distinct = 0;
        int bestIndex = -1;
        for (int dy = -1; dy <= 1; dy++) {
            int ny = y + dy;
            if (ny < minHeight || ny >= maxHeight) {
                continue;
            }
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int axes = (dx != 0 ? 1 : 0) + (dy != 0 ? 1 : 0) + (dz != 0 ? 1 : 0);
                    if (axes == 0) {
                        continue;
                    }
                    int nx = x + dx;
                    int nz = z + dz;
                    if (nx < 0 || nx > 15 || nz < 0 || nz > 15) {
                        continue;
                    }
                    Material type = lookup.typeAt(nx, ny, nz);
                    if (!dsConfig.isFillerMaterialType(type)) {
                        continue;
                    }
                    int slot = 0;
                    for (; slot < distinct && types[slot] != type; slot++) {
                        // linear probe over the small neighbor set
                    }
                    if (slot == distinct) {
                        types[distinct++] = type;
                    }
                    // Example: four stone face neighbours score 12 and three tuff edge neighbours
                    // score 6, so stone is chosen. Only a strictly higher weight takes the lead,
                    // so on a tie the type that first reached the top weight stays chosen.
                    weights[slot] += 4 - axes;
                    if (bestIndex < 0 || weights[slot] > weights[bestIndex]) {
                        bestIndex = slot;
                    }
                }
            }
        }
        return bestIndex < 0 ? null : types[bestIndex];
    }

    /**
     * Updates one block's bits in an existing entry from the live world; blocks below the world
     * floor are ignored.
     */
    private void refreshIndexFor(Block block) {
        World world = block.getWorld();
        if (!world.isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)) {
            return;
        }
        int minHeight = world.getMinHeight();
        int relY = block.getY() - minHeight;
        if (relY < 0) {
            return;
        }
        Map<Long, ChunkData> worldIndex = chunkMap.computeIfAbsent(world.getUID(), k -> new ConcurrentHashMap<>());
        long chunkKey = Chunk.getChunkKey(block.getX() >> 4, block.getZ() >> 4);
        ChunkData chunkData = worldIndex.get(chunkKey);
        // An entry made here would hold only this block and keep the full index out. A chunk not
        // indexed yet is indexed whole instead, unless a task for it is already running.
        if (chunkData == null) {
            indexChunk(world.getChunkAt(block.getX() >> 4, block.getZ() >> 4));
            return;
        }
        int bit = bitIndex(relY, block.getX() & 15, block.getZ() & 15);
        Material type = block.getType();
        // The occluding bit is updated for every block, valuable or not, because rays read it.
        chunkData.markOccluding(bit, isOccludingCached(type));
        if (dsConfig.isValuable(type)) {
            chunkData.markProtected(bit, true);
            chunkData.originalBlockData.put(bit, block.getBlockData());
            // Neighbour reads go through the live world, offset to this chunk's origin; & ~15
            // rounds down to a multiple of 16 for negatives too, so x = -5 gives base -16.
            int baseX = block.getX() & ~15;
            int baseZ = block.getZ() & ~15;
            Material filler = dominantFiller(block.getX() & 15, block.getY(), block.getZ() & 15,
                minHeight, world.getMaxHeight(),
                (sx, sy, sz) -> world.getBlockAt(baseX + sx, sy, baseZ + sz).getType());
            if (filler != null) {
                chunkData.fillerMaterial.put(bit, filler);
            } else {
                chunkData.fillerMaterial.remove(bit);
            }
        } else {
            // A block that stopped being valuable loses its saved data and filler, so scans no
            // longer send real data for it.
            chunkData.markProtected(bit, false);
            chunkData.originalBlockData.remove(bit);
            chunkData.fillerMaterial.remove(bit);
        }
    }

    /**
     * Neighbours in the same chunk are refreshed straight away; those across a chunk border go
     * through markDirty, so processDirtyBlocks handles them and, where isFolia() is true, runs
     * them on that chunk's thread.
     */
    private void refreshNeighbors(Block block) {
        World world = block.getWorld();
        int blockChunkX = block.getX() >> 4;
        int blockChunkZ = block.getZ() >> 4;
        int minHeight = world.getMinHeight();
        int maxHeight = world.getMaxHeight();
        for (int face = 0; face < 6; face++) {
            int nx = block.getX() + (face == 0 ? 1 : face == 1 ? -1 : 0);
            int ny = block.getY() + (face == 2 ? 1 : face == 3 ? -1 : 0);
            int nz = block.getZ() + (face == 4 ? 1 : face == 5 ? -1 : 0);
            if (ny < minHeight || ny >= maxHeight || !world.isChunkLoaded(nx >> 4, nz >> 4)) {
                continue;
            }
            if ((nx >> 4) == blockChunkX && (nz >> 4) == blockChunkZ) {
                refreshIndexFor(world.getBlockAt(nx, ny, nz));
            } else {
                markDirty(world, nx, ny, nz);
            }
        }
    }

    /**
     * Where isFolia() is true the check runs on the player's own scheduler, where their location
     * and world may be read.
     */
    private void dispatchScan(Player player, boolean force) {
        if (Scheduler.isFolia()) {
            Scheduler.runEntity(plugin, player, () -> schedulePlayerScan(player, force));
        } else {
            schedulePlayerScan(player, force);
        }
    }

    /**
     * Gate run before a worker pass: players in disabled worlds or with bypass have everything
     * revealed once, and because revealAll removes their state, later calls only return.
     */
    private void schedulePlayerScan(Player player, boolean force) {
        if (!enabled || player == null || !player.isOnline()) {
            return;
        }
        boolean bypass = hasBypassCached(player);
        if (!dsConfig.isEnabled() || !dsConfig.isEnabledWorld(player.getWorld()) || bypass) {
            if (playerData.containsKey(player.getUniqueId())) {
                revealAll(player);
            }
            return;
        }
        PlayerData data = playerData.computeIfAbsent(player.getUniqueId(), k -> new PlayerData());
        if (force) {
            data.forceUpdate.set(true);
        }
        // A pass already running means this dispatch is dropped; a forced request survives as the
        // forceUpdate flag for the next one.
        if (data.processing.get()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (!force && !data.forceUpdate.get() && now - data.lastDispatchMillis < MIN_SCAN_INTERVAL_MILLIS) {
            return;
        }
        // The pass still runs when the player's own chunk is unindexed, but nearby chunks are
        // requested so later passes have data.
        if (!isChunkIndexed(player)) {
            requestIndexNearby(player);
        }
        // Position, look and predicted position are read here, on the player's thread, so the
        // worker reads fixed values instead of the live player.
        Location eye = player.getEyeLocation();
        PlayerUpdateSnapshot snapshot = new PlayerUpdateSnapshot(player, eye, eye.getBlockX() >> 4, eye.getBlockZ() >> 4, force,
            computeFutureLoc(player, eye));
        // compareAndSet claims the slot; if the pool rejects the task the flag is released at
        // once, otherwise the task's finally releases it even when the pass throws.
        if (data.processing.compareAndSet(false, true)) {
            data.lastDispatchMillis = now;
            try {
                workerPool.submit(() -> {
                    try {
                        updateForPlayerAsync(snapshot, data);
                    } catch (RuntimeException ignored) {
                    } finally {
                        data.processing.set(false);
                    }
                });
            } catch (RuntimeException rejected) {
                data.processing.set(false);
            }
        }
    }

    /**
     * Smallest angle between two yaws in degrees, wrapping at 360: 350 and 10 give 20, as do -170
     * and 170.
     */
    private static float angleDiff(float first, float second) {
        float diff = Math.abs(first - second) % 360.0f;
        return diff > 180.0f ? 360.0f - diff : diff;
    }

    /**
     * Worker pass: returns early when nothing relevant changed, otherwise walks each protected
     * block in range, queues real data for blocks that came into view and fake data for blocks
     * unseen long enough, and sends both in one batch.
     */
    private void updateForPlayerAsync(PlayerUpdateSnapshot snap, PlayerData data) {
        if (!enabled) {
            return;
        }
        Player player = snap.player;
        if (!player.isOnline()) {
            return;
        }
        Location pLoc = snap.eyeLoc;
        World world = pLoc.getWorld();
        if (world == null) {
            return;
        }
        UUID worldId = world.getUID();
        long now = System.currentTimeMillis();
        long worldChangedAt = worldChangeMillis.getOrDefault(worldId, 0L);
        // The pending force flag is consumed here, so a request arriving during this pass sets it
        // again for the next one.
        boolean explicitForce = snap.force | data.forceUpdate.getAndSet(false);
        // A world change drops all beliefs, since bits are keyed by chunk only and would point
        // into the wrong world.
        if (!worldId.equals(data.worldId)) {
            data.visible.clear();
            data.buffer.clear();
            data.worldId = worldId;
            data.lastUpdateLoc = null;
            explicitForce = true;
        }
        if (!explicitForce) {
            boolean worldChangedSinceLastPass = data.lastWorldChangeSeen < worldChangedAt;
            boolean rescanDue = now - data.lastFullScanMillis >= STATIONARY_RESCAN_MILLIS;
            // Skipped only when the world is unchanged since the last pass, the last full pass was
            // under a second ago, and the eye moved under 0.25 blocks and turned under 10 degrees
            // on both axes.
            if (!worldChangedSinceLastPass && !rescanDue && data.lastUpdateLoc != null) {
                double distSq = data.lastUpdateLoc.distanceSquared(pLoc);
                float yawDiff = angleDiff(data.lastUpdateLoc.getYaw(), pLoc.getYaw());
                float pitchDiff = Math.abs(data.lastUpdateLoc.getPitch() - pLoc.getPitch());
                if (distSq < MOVE_THRESHOLD_SQ
                    && yawDiff < TURN_THRESHOLD_DEGREES
                    && pitchDiff < TURN_THRESHOLD_DEGREES) {
                    return;
                }
            }
        }
        Map<Long, ChunkData> worldIndex = chunkMap.get(worldId);
        // No index for this world yet: the force flag is kept so the next dispatch does not take
        // the early exit once chunks arrive.
        if (worldIndex == null) {
            data.forceUpdate.set(true);
            return;
        }
        data.lastUpdateLoc = pLoc;
        data.lastWorldChangeSeen = worldChangedAt;
        data.lastFullScanMillis = now;
        double worldRevealRadius = dsConfig.getRevealRadius(world);
        // Chunk radius rounds the block radius up and adds one: a reveal radius of 24 gives
        // ceil(1.5) + 1 = 3, so 7 by 7 chunks are checked.
        int radius = (int) Math.ceil(worldRevealRadius / 16.0) + 1;
        int minHeight = world.getMinHeight();
        int maxHeight = world.getMaxHeight();
        int protectedMaxY = dsConfig.getProtectedMaxY();
        boolean frustum = dsConfig.isFrustumCulling();
        double revealRadSq = worldRevealRadius * worldRevealRadius;
        double ex = pLoc.getX();
        double ey = pLoc.getY();
        double ez = pLoc.getZ();
        Location futureLoc = snap.futureLoc;
        Vector dir = pLoc.getDirection();
        double dirX = dir.getX();
        double dirY = dir.getY();
        double dirZ = dir.getZ();
        int eyeBlockY = (int) Math.floor(ey);
        // Vertical window: within the reveal radius of the eye, inside the world and below
        // protectedMaxY. With floor -64, eye at y 11, radius 24 and protectedMaxY 64, minY is -13
        // and maxY is 35, so bits run from (-13 + 64) << 8 = 13056 up to (35 + 64 + 1) << 8 =
        // 25600. An empty window sets both ends to 0, so every chunk is skipped.
        int minY = Math.max(minHeight, eyeBlockY - (int) Math.ceil(worldRevealRadius));
        int maxY = Math.min(Math.min(maxHeight - 1, protectedMaxY - 1), eyeBlockY + (int) Math.ceil(worldRevealRadius));
        if (minY > maxY) {
            minY = Integer.MAX_VALUE;
        }
        int fromBit = (minY == Integer.MAX_VALUE) ? 0 : (minY - minHeight) << 8;
        int toBit = (minY == Integer.MAX_VALUE) ? 0 : (maxY - minHeight + 1) << 8;
        final HashMap<Location, BlockData> totalChanges = new HashMap<>();
        final HashMap<Long, BitSet> seenNow = new HashMap<>();
        for (int offsetX = -radius; offsetX <= radius; offsetX++) {
            for (int offsetZ = -radius; offsetZ <= radius; offsetZ++) {
                int chunkX = snap.chunkX + offsetX;
                int chunkZ = snap.chunkZ + offsetZ;
                // Horizontal distance from the eye to the nearest point of the chunk's footprint,
                // 0 on an axis where the eye lies within the chunk's span; chunks whose nearest
                // point is beyond the reveal radius are skipped.
                double cdx = Math.max(Math.max((chunkX << 4) - ex, 0), ex - ((chunkX << 4) + 16));
                double cdz = Math.max(Math.max((chunkZ << 4) - ez, 0), ez - ((chunkZ << 4) + 16));
                if (cdx * cdx + cdz * cdz > revealRadSq) {
                    continue;
                }
                long chunkKey = Chunk.getChunkKey(chunkX, chunkZ);
                ChunkData chunkData = worldIndex.get(chunkKey);
                if (chunkData == null || toBit <= fromBit) {
                    continue;
                }
                BitSet protectedBits = chunkData.protectedBlocks();
                // nextSetBit jumps straight between protected blocks, starting at the window's
                // lowest layer and stopping at its end.
                for (int i = protectedBits.nextSetBit(fromBit); i >= 0 && i < toBit; i = protectedBits.nextSetBit(i + 1)) {
                    int blockY = (i >> 8) + minHeight;
                    int relX = (i >> 4) & 15;
                    int relZ = i & 15;
                    int blockX = (chunkX << 4) + relX;
                    int blockZ = (chunkZ << 4) + relZ;
                    double bx = blockX + 0.5 - ex;
                    double by = blockY + 0.5 - ey;
                    double bz = blockZ + 0.5 - ez;
                    double distSq = bx * bx + by * by + bz * bz;
                    if (distSq > revealRadSq) {
                        continue;
                    }
                    // A block with occluding blocks on all six faces cannot be reached by any ray,
                    // so none are cast.
                    if (isBuried(worldIndex, chunkX, chunkZ, relX, blockY, relZ, minHeight, maxHeight)) {
                        continue;
                    }
                    // Beyond 3 blocks, blocks more than about 101.5 degrees from the look
                    // direction (cosine below -0.2) are left out of this pass's seen set.
                    if (frustum && distSq > 9.0) {
                        double dot = (bx * dirX + by * dirY + bz * dirZ) / Math.sqrt(distSq);
                        if (dot < -0.2) {
                            continue;
                        }
                    }
                    // A block counts as seen if a probe ray reaches it from the eye or, when the
                    // player is moving, from the eye moved by three times the velocity.
                    boolean canSee = blockVisibleFrom(worldIndex, ex, ey, ez, blockX, blockY, blockZ, minHeight, maxHeight);
                    if (!canSee && futureLoc != null) {
                        canSee = blockVisibleFrom(worldIndex, futureLoc.getX(), futureLoc.getY(), futureLoc.getZ(),
                            blockX, blockY, blockZ, minHeight, maxHeight);
                    }
                    if (!canSee) {
                        continue;
                    }
                    seenNow.computeIfAbsent(chunkKey, k -> new BitSet()).set(i);
                    // Being seen clears any miss count.
                    Map<Integer, Integer> buf = data.buffer.get(chunkKey);
                    if (buf != null) {
                        buf.remove(i);
                    }
                    // Real data is queued only when a block first enters the visible set; after
                    // that the client already has it.
                    if (data.visibleSet(chunkKey).add(i)) {
                        BlockData real = chunkData.originalBlockData.get(i);
                        if (real != null) {
                            totalChanges.put(new Location(world, blockX, blockY, blockZ), real);
                        }
                    }
                }
            }
        }
        // Every block the client was shown real but did not see this pass gains a miss, and
        // reaching the configured buffer hides it again. With a buffer of 3, three passes without
        // a sighting in between hide it on the third; a buffer of 1 or less hides on the first
        // miss. Passes taken by the early exit add no misses.
        int bufferThreshold = dsConfig.getVisibilityBuffer();
        for (Map.Entry<Long, Set<Integer>> entry : data.visible.entrySet()) {
            long chunkKey = entry.getKey();
            Set<Integer> bits = entry.getValue();
            BitSet seen = seenNow.get(chunkKey);
            ChunkData chunkData = worldIndex.get(chunkKey);
            Iterator<Integer> it = bits.iterator();
            while (it.hasNext()) {
                int bit = it.next();
                if (seen != null && seen.get(bit)) {
                    continue;
                }
                Map<Integer, Integer> buf = data.buffer.computeIfAbsent(chunkKey, k -> new ConcurrentHashMap<>());
                int failCount = buf.merge(bit, 1, Integer::sum);
                if (failCount < bufferThreshold) {
                    continue;
                }
                it.remove();
                buf.remove(bit);
                // If the chunk's index is gone, or the block is no longer protected (mined or
                // replaced), the block is only forgotten and no packet is sent for it.
                if (chunkData == null || !chunkData.protectedBlocks().get(bit)) {
                    continue;
                }
                int relX = (bit >> 4) & 15;
                int relZ = bit & 15;
                // The bit is unpacked with the floor stored in this chunk's entry, matching how it
                // was packed at index time.
                int blockY = (bit >> 8) + chunkData.worldMinHeight;
                int chunkX = (int) chunkKey;
                int chunkZ = (int) (chunkKey >> 32);
                totalChanges.put(new Location(world, (chunkX << 4) + relX, blockY, (chunkZ << 4) + relZ),
                    fakeBlockData(chunkData, bit, world, blockY));
            }
        }
        // Empty per-chunk sets and maps are pruned so both maps do not keep a key for every chunk
        // passed through.
        data.visible.values().removeIf(Set::isEmpty);
        data.buffer.values().removeIf(Map::isEmpty);
        if (totalChanges.isEmpty()) {
            return;
        }
        // Packets go out on the player's scheduler, not the worker; the player may have left by
        // then, so online is checked again.
        Scheduler.runEntity(plugin, player, () -> {
            if (player.isOnline()) {
                player.sendMultiBlockChange(totalChanges);
            }
        });
    }

    /**
     * Tries each block probe and stops at the first clear one; unknown counts as blocked here, and
     * the true argument already turns unindexed chunks into blocked.
     */
    private boolean blockVisibleFrom(Map<Long, ChunkData> worldIndex, double sx, double sy, double sz,
                                     int bx, int by, int bz, int minHeight, int maxHeight) {
        for (double[] offset : BLOCK_PROBES) {
            Boolean clear = isPathClear(worldIndex, sx, sy, sz, bx + offset[0], by + offset[1], bz + offset[2], minHeight, maxHeight, true);
            if (Boolean.TRUE.equals(clear)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the filler chosen from the block's neighbours; without one, FakeBlocks picks by the
     * world's environment (NORMAL when there is no world), the height and the configured mode. The
     * BlockData is cached per material.
     */
    private BlockData fakeBlockData(ChunkData chunkData, int bit, World world, int blockY) {
        Material filler = chunkData == null ? null : chunkData.fillerMaterial.get(bit);
        if (filler == null) {
            filler = FakeBlocks.resolve(world == null ? World.Environment.NORMAL : world.getEnvironment(), blockY,
                dsConfig.getFakeBlockMode());
        }
        return fakeDataCache.computeIfAbsent(filler, Material::createBlockData);
    }

    /**
     * True only when all six face neighbours occlude. Blocks on the lowest or highest layer, or
     * next to a chunk with no entry, never count as buried and so get ray-tested.
     */
    private boolean isBuried(Map<Long, ChunkData> worldIndex, int cx, int cz, int relX, int y, int relZ, int minHeight, int maxHeight) {
        if (y <= minHeight || y >= maxHeight - 1) {
            return false;
        }
        ChunkData center = worldIndex.get(Chunk.getChunkKey(cx, cz));
        if (center == null) {
            return false;
        }
        if (!center.isOccluding(relX, y + 1, relZ) || !center.isOccluding(relX, y - 1, relZ)) {
            return false;
        }
        // A neighbour across a chunk border is read from the neighbouring entry at the opposite
        // edge, for example x 0 of the chunk to the east when relX is 15.
        ChunkData east;
        if (relX < 15 ? !center.isOccluding(relX + 1, y, relZ)
            : (east = worldIndex.get(Chunk.getChunkKey(cx + 1, cz))) == null || !east.isOccluding(0, y, relZ)) {
            return false;
        }
        ChunkData west;
        if (relX > 0 ? !center.isOccluding(relX - 1, y, relZ)
            : (west = worldIndex.get(Chunk.getChunkKey(cx - 1, cz))) == null || !west.isOccluding(15, y, relZ)) {
            return false;
        }
        ChunkData south;
        if (relZ < 15 ? !center.isOccluding(relX, y, relZ + 1)
            : (south = worldIndex.get(Chunk.getChunkKey(cx, cz + 1))) == null || !south.isOccluding(relX, y, 0)) {
            return false;
        }
        ChunkData north;
        return relZ > 0 ? center.isOccluding(relX, y, relZ - 1)
            : (north = worldIndex.get(Chunk.getChunkKey(cx, cz - 1))) != null && north.isOccluding(relX, y, 15);
    }

    /**
     * Three-valued sight test: TRUE when any probe ray is clear, FALSE when all are blocked, null
     * when none got through but at least one ended unknown, and null as well for a missing
     * location, two different worlds or an unindexed world. For point targets an unindexed chunk
     * along a ray gives unknown rather than blocked.
     */
    public Boolean checkLineOfSight(Player player, Location eye, Location target, boolean isBlock) {
        if (eye == null || target == null || eye.getWorld() == null || eye.getWorld() != target.getWorld()) {
            return null;
        }
        Map<Long, ChunkData> worldIndex = chunkMap.get(eye.getWorld().getUID());
        if (worldIndex == null) {
            return null;
        }
        World world = eye.getWorld();
        int minHeight = world.getMinHeight();
        int maxHeight = world.getMaxHeight();
        boolean unknown = false;
        for (double[] offset : isBlock ? BLOCK_PROBES : POINT_PROBES) {
            Boolean clear = isPathClear(worldIndex, eye.getX(), eye.getY(), eye.getZ(),
                target.getX() + offset[0], target.getY() + offset[1], target.getZ() + offset[2], minHeight, maxHeight, isBlock);
            if (Boolean.TRUE.equals(clear)) {
                return Boolean.TRUE;
            }
            if (clear == null) {
                unknown = true;
            }
        }
        return unknown ? null : Boolean.FALSE;
    }

    /**
     * Folds unknown into false.
     */
    public boolean hasLoSAsync(Player player, Location eye, Location target, boolean isBlock) {
        return Boolean.TRUE.equals(checkLineOfSight(player, eye, target, isBlock));
    }

    /**
     * Single ray in which unindexed chunks give null rather than blocked.
     */
    public Boolean isRayClear(World world, double sx, double sy, double sz, double tx, double ty, double tz) {
        if (world == null) {
            return null;
        }
        Map<Long, ChunkData> worldIndex = chunkMap.get(world.getUID());
        if (worldIndex == null) {
            return null;
        }
        return isPathClear(worldIndex, sx, sy, sz, tx, ty, tz, world.getMinHeight(), world.getMaxHeight(), false);
    }

    /**
     * Visits the unit cells the ray passes through in the order it enters them, a standard voxel
     * traversal. Returns TRUE on reaching the target's cell, FALSE on leaving the height range or
     * meeting a blocking cell, FALSE or null for an unindexed chunk depending on the last
     * argument, and null if the step limit runs out first.
     */
    private Boolean isPathClear(Map<Long, ChunkData> worldIndex, double x, double y, double z,
                                double tx, double ty, double tz, int minHeight, int maxHeight, boolean unindexedIsOpaque) {
        int startX = (int) Math.floor(x);
        int startY = (int) Math.floor(y);
        int startZ = (int) Math.floor(z);
        int ix = startX;
        int iy = startY;
        int iz = startZ;
        int targetX = (int) Math.floor(tx);
        int targetY = (int) Math.floor(ty);
        int targetZ = (int) Math.floor(tz);
        double dx = tx - x;
        double dy = ty - y;
        double dz = tz - z;
        double rayLength = Math.sqrt(dx * dx + dy * dy + dz * dz);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        // The t values are fractions of the whole ray, since the direction is not normalised:
        // deltaX is the share of the ray one block of X takes, and maxX the share at which the
        // next X border is crossed. A ray running 10 blocks along X has deltaX 0.1.
        double deltaX = stepX != 0 ? Math.abs(1.0 / dx) : Double.MAX_VALUE;
        double deltaY = stepY != 0 ? Math.abs(1.0 / dy) : Double.MAX_VALUE;
        double deltaZ = stepZ != 0 ? Math.abs(1.0 / dz) : Double.MAX_VALUE;
        double maxX = stepX > 0 ? (startX + 1.0 - x) * deltaX : (x - startX) * deltaX;
        double maxY = stepY > 0 ? (startY + 1.0 - y) * deltaY : (y - startY) * deltaY;
        double maxZ = stepZ > 0 ? (startZ + 1.0 - z) * deltaZ : (z - startZ) * deltaZ;
        // Each step crosses one border, and a straight ray crosses at most about its summed
        // per-axis distances, which stay under twice its length, plus slack. A 10-block ray gets
        // ceil(20) + 16 = 36 steps.
        int limit = (int) Math.ceil(rayLength * 2.0) + 16;
        ChunkData lastChunk = null;
        long lastChunkKey = Long.MIN_VALUE;
        boolean firstStep = true;
        double currentT = 0.0;
        while (limit-- > 0) {
            // The target cell is checked before occlusion, so a solid target block does not block
            // the ray to itself.
            if (ix == targetX && iy == targetY && iz == targetZ) {
                return Boolean.TRUE;
            }
            if (iy < minHeight || iy >= maxHeight) {
                return Boolean.FALSE;
            }
            long chunkKey = Chunk.getChunkKey(ix >> 4, iz >> 4);
            ChunkData chunkData;
            // Consecutive cells usually share a chunk, so the last lookup is reused.
            if (chunkKey == lastChunkKey) {
                chunkData = lastChunk;
            } else {
                chunkData = worldIndex.get(chunkKey);
                lastChunk = chunkData;
                lastChunkKey = chunkKey;
            }
            if (chunkData == null) {
                return unindexedIsOpaque ? Boolean.FALSE : null;
            }
            double nextT = Math.min(maxX, Math.min(maxY, maxZ));
            // A cell blocks only if the ray spends more than 0.15 blocks inside it, which is
            // (nextT - currentT) times the ray length, so rays grazing an edge or corner pass. The
            // start cell is exempt on the first step, so an eye inside a solid block can still see
            // out.
            if (chunkData.isOccluding(ix & 15, iy, iz & 15) && (nextT - currentT) * rayLength > 0.15) {
                if (!firstStep || ix != startX || iy != startY || iz != startZ) {
                    return Boolean.FALSE;
                }
            }
            firstStep = false;
            currentT = nextT;
            // Advances along whichever axis reaches its next border first.
            if (maxX < maxY) {
                if (maxX < maxZ) {
                    ix += stepX;
                    maxX += deltaX;
                } else {
                    iz += stepZ;
                    maxZ += deltaZ;
                }
            } else if (maxY < maxZ) {
                iy += stepY;
                maxY += deltaY;
            } else {
                iz += stepZ;
                maxZ += deltaZ;
            }
        }
        return null;
    }

    /**
     * Treats the chunk as freshly sent to this player: beliefs and miss counts there are dropped
     * and the next pass is forced, so blocks in view get real data again.
     */
    public void onChunkSent(UUID playerId, int chunkX, int chunkZ) {
        PlayerData data = playerData.get(playerId);
        if (data == null) {
            return;
        }
        long chunkKey = Chunk.getChunkKey(chunkX, chunkZ);
        data.visible.remove(chunkKey);
        data.buffer.remove(chunkKey);
        data.forceUpdate.set(true);
    }

    /**
     * Filler chosen at index time for one block, or null when the world, chunk or filler is
     * unknown or y is below the floor.
     */
    public Material fillerMaterialAt(UUID worldId, int x, int y, int z) {
        Map<Long, ChunkData> worldIndex = worldId == null ? null : chunkMap.get(worldId);
        if (worldIndex == null) {
            return null;
        }
        ChunkData chunkData = worldIndex.get(Chunk.getChunkKey(x >> 4, z >> 4));
        if (chunkData == null) {
            return null;
        }
        int relY = y - chunkData.worldMinHeight;
        if (relY < 0) {
            return null;
        }
        return chunkData.fillerMaterial.get(bitIndex(relY, x & 15, z & 15));
    }

    /**
     * Answers FALSE for missing arguments, a stopped manager, config off, a disabled world,
     * bypass, or an absent or disabled anti-xray module; the rest goes to
     * isProtectedBlockHiddenAt.
     */
    public Boolean isProtectedBlockHiddenFor(Player player, Location location) {
        if (player == null || location == null || location.getWorld() == null) {
            return Boolean.FALSE;
        }
        if (!enabled || !dsConfig.isEnabled() || !dsConfig.isEnabledWorld(location.getWorld()) || hasBypassCached(player)) {
            return Boolean.FALSE;
        }
        if (plugin.getAntiXrayModule() == null || !plugin.getAntiXrayModule().isEnabled()) {
            return Boolean.FALSE;
        }
        return isProtectedBlockHiddenAt(player.getUniqueId(), location.getWorld().getUID(),
            location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * Without a world the block is assumed hidden, and at or above protectedMaxY nothing is. In an
     * unindexed chunk every block counts as hidden unless this player was shown it; in an indexed
     * chunk only protected blocks do, again unless shown.
     */
    public boolean isProtectedBlockHiddenAt(UUID playerId, UUID worldId, int x, int y, int z) {
        if (worldId == null) {
            return true;
        }
        if (!enabled || !dsConfig.isEnabled()) {
            return false;
        }
        if (y >= dsConfig.getProtectedMaxY()) {
            return false;
        }
        Map<Long, ChunkData> worldIndex = chunkMap.get(worldId);
        ChunkData chunkData = worldIndex == null ? null : worldIndex.get(Chunk.getChunkKey(x >> 4, z >> 4));
        if (chunkData == null) {
            return !isVisibleBelief(playerId, worldId, x, y, z);
        }
        int relY = y - chunkData.worldMinHeight;
        if (relY < 0) {
            return false;
        }
        if (!chunkData.protectedBlocks().get(bitIndex(relY, x & 15, z & 15))) {
            return false;
        }
        return !isVisibleBelief(playerId, worldId, x, y, z);
    }

    /**
     * True only when this player's state is for that world and the block's bit is in their visible
     * set; no state, state for another world or an unknown world give false.
     */
    private boolean isVisibleBelief(UUID playerId, UUID worldId, int x, int y, int z) {
        PlayerData data = playerData.get(playerId);
        World world = knownWorlds.get(worldId);
        if (data == null || world == null || !worldId.equals(data.worldId)) {
            return false;
        }
        int relY = y - world.getMinHeight();
        if (relY < 0) {
            return false;
        }
        Set<Integer> bits = data.visible.get(Chunk.getChunkKey(x >> 4, z >> 4));
        return bits != null && bits.contains(bitIndex(relY, x & 15, z & 15));
    }

    /**
     * Runs on the chunk's region: sends fake data for every protected block in the chunk that this
     * player was not shown real, then forces a rescan so blocks actually in view are revealed
     * again.
     */
    public void hideAllInChunk(Player player, int cx, int cz) {
        World world = player.getWorld();
        Scheduler.runRegion(plugin, new Location(world, cx << 4, 0, cz << 4), () -> {
            if (!enabled || !world.isChunkLoaded(cx, cz)) {
                return;
            }
            // indexChunk may only queue a worker task here; while the chunk has no entry yet,
            // nothing is sent in this call.
            indexChunk(world.getChunkAt(cx, cz));
            if (!player.isOnline()) {
                return;
            }
            Map<Long, ChunkData> worldIndex = chunkMap.get(world.getUID());
            if (worldIndex == null) {
                return;
            }
            long chunkKey = Chunk.getChunkKey(cx, cz);
            ChunkData chunkData = worldIndex.get(chunkKey);
            if (chunkData == null) {
                return;
            }
            BitSet protectedBits = chunkData.protectedBlocks();
            if (protectedBits.isEmpty()) {
                return;
            }
            int minHeight = world.getMinHeight();
            final HashMap<Location, BlockData> changes = new HashMap<>();
            PlayerData data = playerData.computeIfAbsent(player.getUniqueId(), k -> new PlayerData());
            Set<Integer> visible = world.getUID().equals(data.worldId) ? data.visible.get(chunkKey) : null;
            for (int i = protectedBits.nextSetBit(0); i >= 0; i = protectedBits.nextSetBit(i + 1)) {
                // Blocks in the player's visible set keep their real data, matching what the scan
                // holds the client to have.
                if (visible != null && visible.contains(i)) {
                    continue;
                }
                int blockY = (i >> 8) + minHeight;
                changes.put(new Location(world, (cx << 4) + ((i >> 4) & 15), blockY, (cz << 4) + (i & 15)),
                    fakeBlockData(chunkData, i, world, blockY));
            }
            // The rescan is forced even when nothing was sent.
            data.forceUpdate.set(true);
            if (changes.isEmpty()) {
                return;
            }
            Scheduler.runEntity(plugin, player, () -> {
                if (player.isOnline()) {
                    player.sendMultiBlockChange(changes);
                }
            });
        });
    }

    public void hideAllInChunk(Player player, Chunk chunk) {
        hideAllInChunk(player, chunk.getX(), chunk.getZ());
    }

    /**
     * State is dropped before the reveal is queued, so the next scan for this player starts from
     * empty state.
     */
    public void revealAll(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        playerData.remove(player.getUniqueId());
        Scheduler.runEntity(plugin, player, () -> revealAllNow(player));
    }

    /**
     * Sends the real data of every indexed protected block within the reveal radius, rounded up to
     * chunks plus one, whether or not it was hidden.
     */
    private void revealAllNow(Player player) {
        if (!player.isOnline()) {
            return;
        }
        Location location = player.getLocation();
        World world = location.getWorld();
        if (world == null) {
            return;
        }
        Map<Long, ChunkData> worldIndex = chunkMap.get(world.getUID());
        if (worldIndex == null) {
            return;
        }
        double revealRadius = dsConfig.getRevealRadius(world);
        int chunkRadius = (int) Math.ceil(revealRadius / 16.0) + 1;
        int playerChunkX = location.getBlockX() >> 4;
        int playerChunkZ = location.getBlockZ() >> 4;
        int minHeight = world.getMinHeight();
        final HashMap<Location, BlockData> changes = new HashMap<>();
        for (int x = -chunkRadius; x <= chunkRadius; x++) {
            for (int z = -chunkRadius; z <= chunkRadius; z++) {
                int chunkX = playerChunkX + x;
                int chunkZ = playerChunkZ + z;
                ChunkData chunkData = worldIndex.get(Chunk.getChunkKey(chunkX, chunkZ));
                if (chunkData == null) {
                    continue;
                }
                for (Map.Entry<Integer, BlockData> entry : chunkData.originalBlockData.entrySet()) {
                    int bit = entry.getKey();
                    changes.put(new Location(world, (chunkX << 4) + ((bit >> 4) & 15), (bit >> 8) + minHeight, (chunkZ << 4) + (bit & 15)),
                        entry.getValue());
                }
            }
        }
        if (!changes.isEmpty()) {
            player.sendMultiBlockChange(changes);
        }
    }

    /**
     * Stamps the world and forces a rescan for each player in it within 40 blocks of the origin,
     * checked on that player's scheduler.
     */
    public void revealInstant(Location origin) {
        if (!enabled || origin == null || origin.getWorld() == null) {
            return;
        }
        markWorldChanged(origin.getWorld());
        for (Player player : origin.getWorld().getPlayers()) {
            Scheduler.runEntity(plugin, player, () -> {
                if (!player.isOnline() || !enabled) {
                    return;
                }
                if (player.getLocation().distanceSquared(origin) > REVEAL_INSTANT_RADIUS_SQ) {
                    return;
                }
                playerData.computeIfAbsent(player.getUniqueId(), k -> new PlayerData()).forceUpdate.set(true);
            });
        }
    }

    /**
     * Stamps the world and queues the block for reindexing. A valuable block placed by a known
     * player goes into that player's visible set first, so the scan treats it as already shown and
     * sends them no real data for it.
     */
    public void handleBlockChange(Player placer, Block block) {
        if (block == null || !dsConfig.isEnabledWorld(block.getWorld())) {
            return;
        }
        World world = block.getWorld();
        markWorldChanged(world);
        if (placer != null && dsConfig.isValuable(block.getType())) {
            PlayerData data = playerData.computeIfAbsent(placer.getUniqueId(), k -> new PlayerData());
            int relY = block.getY() - world.getMinHeight();
            if (relY >= 0 && world.getUID().equals(data.worldId)) {
                data.visibleSet(Chunk.getChunkKey(block.getX() >> 4, block.getZ() >> 4))
                    .add(bitIndex(relY, block.getX() & 15, block.getZ() & 15));
            }
        }
        markDirty(world, block.getX(), block.getY(), block.getZ());
    }

    /**
     * Batch form: the world is stamped once and blocks outside the height range are skipped.
     */
    public void handleBlockChanges(Location origin, List<Block> blocks) {
        if (origin == null || origin.getWorld() == null || !dsConfig.isEnabledWorld(origin.getWorld()) || blocks == null || blocks.isEmpty()) {
            return;
        }
        markWorldChanged(origin.getWorld());
        for (Block changed : blocks) {
            if (changed == null) {
                continue;
            }
            World world = changed.getWorld();
            if (changed.getY() < world.getMinHeight() || changed.getY() >= world.getMaxHeight()) {
                continue;
            }
            markDirty(world, changed.getX(), changed.getY(), changed.getZ());
        }
    }

    /**
     * Drops the player's scan state and cached bypass result; nothing is sent.
     */
    public void cleanupPlayer(Player player) {
        playerData.remove(player.getUniqueId());
        bypassCache.remove(player.getUniqueId());
    }

    /**
     * The bypass line uses the plain permission check, not the LuckPerms path or cache the scan
     * uses, so the two can differ.
     */
    public String[] getDebugInfo(Player player) {
        PlayerData data = playerData.get(player.getUniqueId());
        if (data == null) {
            return new String[]{"No tracking data (player never scanned)."};
        }
        int visibleCount = 0;
        for (Set<Integer> bits : data.visible.values()) {
            visibleCount += bits.size();
        }
        int bufferCount = 0;
        for (Map<Integer, Integer> buf : data.buffer.values()) {
            bufferCount += buf.size();
        }
        return new String[]{
            "Visible blocks: " + visibleCount,
            "Visibility buffer entries: " + bufferCount,
            "Scan processing: " + data.processing.get(),
            "Force update queued: " + data.forceUpdate.get(),
            "Has bypass perm: " + player.hasPermission("vantaac.bypass"),
            "World enabled: " + dsConfig.isEnabledWorld(player.getWorld()),
            "Reveal radius: " + dsConfig.getRevealRadius(player.getWorld()) + " blocks",
            "Protected Y max: " + (dsConfig.getProtectedMaxY() == Integer.MAX_VALUE ? "everywhere" : dsConfig.getProtectedMaxY()),
            "Indexed chunks: " + getChunkMapSize()
        };
    }

    public DeepShieldConfig getDsConfig() {
        return dsConfig;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Counts entries across all worlds; chunks that had nothing to index have no entry and are not
     * counted.
     */
    public int getChunkMapSize() {
        int total = 0;
        for (Map<Long, ChunkData> chunks : chunkMap.values()) {
            total += chunks.size();
        }
        return total;
    }

    /**
     * Speed squared of at most 0.01 counts as still and gives null; otherwise the eye is cloned
     * and moved by three times the velocity, leaving the passed eye unchanged.
     */
    private static Location computeFutureLoc(Player player, Location eye) {
        Vector velocity = player.getVelocity();
        if (velocity.lengthSquared() <= 0.01) {
            return null;
        }
        return eye.clone().add(velocity.multiply(3));
    }

    /**
     * Chunk identity across worlds, for the in-flight, request and overflow sets.
     */
    private record ChunkRef(UUID worldId, long chunkKey) {
    }

    /**
     * Equal records merge in the set, so repeated edits to one block are handled once.
     */
    private record DirtyBlock(UUID worldId, int x, int y, int z) {
    }

    private record BypassEntry(boolean bypass, long checkedAt) {
    }

    /**
     * Scan state for one player: visible holds, per chunk key, the bits this client was sent real
     * data for, and buffer holds the miss counts of those bits.
     */
    private static class PlayerData {
        volatile UUID worldId;
        volatile Location lastUpdateLoc;
        volatile long lastWorldChangeSeen;
        volatile long lastFullScanMillis;
        volatile long lastDispatchMillis;
        final Map<Long, Set<Integer>> visible = new ConcurrentHashMap<>();
        final Map<Long, Map<Integer, Integer>> buffer = new ConcurrentHashMap<>();
        /**
         * processing marks a pass queued or running; forceUpdate makes the next pass skip the
         * early exit.
         */
        final AtomicBoolean processing = new AtomicBoolean(false);
        final AtomicBoolean forceUpdate = new AtomicBoolean(false);

        /**
         * Creates a concurrent set for the chunk on first use.
         */
        Set<Integer> visibleSet(long chunkKey) {
            return visible.computeIfAbsent(chunkKey, k -> ConcurrentHashMap.newKeySet());
        }
    }

    /**
     * Values read on the player's thread and handed to the worker pass.
     */
    private static class PlayerUpdateSnapshot {
        final Player player;
        final Location eyeLoc;
        final int chunkX;
        final int chunkZ;
        final boolean force;
        final Location futureLoc;

        PlayerUpdateSnapshot(Player player, Location eyeLoc, int chunkX, int chunkZ, boolean force, Location futureLoc) {
            this.player = player;
            this.eyeLoc = eyeLoc;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.force = force;
            this.futureLoc = futureLoc;
        }
    }

    /**
     * Index of one chunk column. Bit sets are replaced whole on each change under the object's
     * lock and published through volatile fields, so readers on scan threads see a complete set
     * without locking.
     */
    public static class ChunkData {
        final long chunkKey;
        final int worldMinHeight;
        private volatile BitSet protectedBlocks = new BitSet();
        private volatile BitSet occludingBlocks = new BitSet();
        final Map<Integer, BlockData> originalBlockData = new ConcurrentHashMap<>();
        final Map<Integer, Material> fillerMaterial = new ConcurrentHashMap<>();

        public ChunkData(long chunkKey, int worldMinHeight) {
            this.chunkKey = chunkKey;
            this.worldMinHeight = worldMinHeight;
        }

        /**
         * Called before the entry is put into the world map, so the handed-over sets belong to
         * this object from then on.
         */
        void init(BitSet protectedBlocks, BitSet occludingBlocks, Map<Integer, BlockData> originalBlocks, Map<Integer, Material> fillers) {
            this.protectedBlocks = protectedBlocks;
            this.occludingBlocks = occludingBlocks;
            originalBlockData.putAll(originalBlocks);
            fillerMaterial.putAll(fillers);
        }

        BitSet protectedBlocks() {
            return protectedBlocks;
        }

        /**
         * Copy-on-write: an unchanged value returns early, otherwise the whole set is cloned, so
         * each edit costs one copy.
         */
        synchronized void markProtected(int bit, boolean value) {
            if (protectedBlocks.get(bit) == value) {
                return;
            }
            BitSet updated = (BitSet) protectedBlocks.clone();
            updated.set(bit, value);
            protectedBlocks = updated;
        }

        synchronized void markOccluding(int bit, boolean value) {
            if (occludingBlocks.get(bit) == value) {
                return;
            }
            BitSet updated = (BitSet) occludingBlocks.clone();
            updated.set(bit, value);
            occludingBlocks = updated;
        }

        /**
         * Layers below the floor read as solid; layers above the indexed range read as open, since
         * BitSet.get returns false past the set's end.
         */
        public boolean isOccluding(int x, int y, int z) {
            if (y < worldMinHeight) {
                return true;
            }
            return occludingBlocks.get(((y - worldMinHeight) << 8) | (x << 4) | z);
        }
    }
}
