/*
 * Keeps per-player visibility state from player positions and answers the packet listeners'
 * questions: whether a chunk is masked, the hide line, the fill block and the world height.
 * update() rewrites a player's state from a location. It switches masking mode with a hysteresis
 * band and a cooldown, then asks ChunkRefreshScheduler to resend chunks when the mode, bypass,
 * chunk or world changes. A global enabled flag overrides every per-player decision. Lifecycle and
 * caches go through track, untrack, setEnabled, applyReload and clear. The maps are concurrent and
 * the state fields volatile, since they are read by the packet listeners.
 */
package me.rendador.vantaac.antifreecam.player;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Logger;

import me.rendador.vantaac.antifreecam.config.AntiFreecamSettings;
import me.rendador.vantaac.antifreecam.config.ConfigurationManager;
import me.rendador.vantaac.antifreecam.refresh.ChunkRefreshScheduler;
import me.rendador.vantaac.luckperms.LuckPermsIntegration;
import me.rendador.vantaac.manager.DeepShieldConfig;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** Thread-safe per-player state that decides which chunks are masked. */
public final class PlayerVisibilityManager {
    private final ConfigurationManager configurationManager;
    private final ChunkRefreshScheduler refreshScheduler;
    private final DeepShieldConfig deepShieldConfig;
    /**
     * A missing entry means untracked. Most getters then return defaults, and shouldMaskChunk
     * masks every chunk for such a player.
     */
    private final Map<UUID, PlayerState> states = new ConcurrentHashMap<>();
    /**
     * Time of each player's last mode switch. Only switches into masking wait on it, and a missing
     * entry counts as 0, so a first switch is never delayed.
     */
    private final Map<UUID, Long> lastSwitchMillis = new ConcurrentHashMap<>();
    /**
     * Keyed as environment name and upper-cased mode, for example "NETHER:AUTO". It is cleared on
     * reload because ids depend on the configured fill block.
     */
    private final Map<String, Integer> fillStateIds = new ConcurrentHashMap<>();
    private volatile boolean enabled = true;
    private volatile LuckPermsIntegration bypassIntegration;
    private volatile Consumer<Player> maskChangeHook;

    public PlayerVisibilityManager(ConfigurationManager configurationManager,
            ChunkRefreshScheduler refreshScheduler, DeepShieldConfig deepShieldConfig) {
        this.configurationManager = configurationManager;
        this.refreshScheduler = refreshScheduler;
        this.deepShieldConfig = deepShieldConfig;
    }

    public boolean isMasking(UUID playerId) {
        PlayerState state = states.get(playerId);
        // Needs the global flag as well as the player's own mode, so disabling overrides every
        // stored state.
        return enabled && state != null && state.masking;
    }

    /** True while the global mask feature is enabled. */
    public boolean isMaskingEnabled() {
        return enabled;
    }

    /** True if the player currently has AntiFreecam state. */
    public boolean isTracked(UUID playerId) {
        return states.containsKey(playerId);
    }

    /** True if the player has the AntiFreecam bypass permission state. */
    public boolean isBypassed(UUID playerId) {
        PlayerState state = states.get(playerId);
        return state != null && state.bypass;
    }

    public boolean isWorldEnabled(UUID playerId) {
        PlayerState state = states.get(playerId);
        // An untracked player counts as world-enabled, unlike isBypassed, which reports false.
        return state == null || state.worldEnabled;
    }

    /** The world the player last occupied, or null if unknown. */
    public UUID worldId(UUID playerId) {
        PlayerState state = states.get(playerId);
        return state == null ? null : state.worldId;
    }

    /** True if the player currently occupies the world identified by worldId. */
    public boolean isInWorld(UUID playerId, UUID worldId) {
        PlayerState state = states.get(playerId);
        return state != null && worldId != null && worldId.equals(state.worldId);
    }

    public World.Environment environment(UUID playerId) {
        PlayerState state = states.get(playerId);
        return state == null ? World.Environment.NORMAL : state.environment;
    }

    public int minWorldHeight(UUID playerId, int fallback) {
        PlayerState state = states.get(playerId);
        return state == null ? fallback : state.minWorldHeight;
    }

    public int maxWorldHeight(UUID playerId, int fallback) {
        PlayerState state = states.get(playerId);
        return state == null ? fallback : state.maxWorldHeight;
    }

    /**
     * Checks run in order: global flag, config switches, untracked (mask all), bypass or disabled
     * world (mask none), masking mode (mask all). Otherwise only chunks outside the reveal radius
     * are masked.
     */
    public boolean shouldMaskChunk(UUID playerId, int chunkX, int chunkZ) {
        if (!enabled) {
            return false;
        }
        AntiFreecamSettings settings = configurationManager.current();
        if (!settings.enabled() || !deepShieldConfig.isEnabled()) {
            return false;
        }
        PlayerState state = states.get(playerId);
        if (state == null) {
            return true;
        }
        if (state.bypass || !state.worldEnabled) {
            return false;
        }
        if (state.masking) {
            return true;
        }
        int radius = settings.revealRadiusChunks();
        // Chebyshev distance in chunks. For a player in chunk (10,5) with radius 4, chunk (15,5)
        // has distance 5 and is masked, while (14,9) has distance 4 and is not.
        int chunkDistance = Math.max(Math.abs(chunkX - state.chunkX), Math.abs(chunkZ - state.chunkZ));
        return chunkDistance > radius;
    }

    /** The block Y at or below which terrain is masked, as configured. */
    public int effectiveHideY(UUID playerId) {
        // The player id is not used, so every player shares the configured line.
        return configurationManager.current().hideBlocksBelowY();
    }

    /** Block state id used to fill hidden terrain, cached per environment and fill mode. */
    public int fillStateId(UUID playerId) {
        // Upper-casing makes "deepslate" and "DEEPSLATE" share one cache key and one Material
        // lookup.
        String mode = configurationManager.current().fillBlock().toUpperCase(Locale.ROOT);
        World.Environment environment = environment(playerId);
        String key = environment.name() + ":" + mode;
        return fillStateIds.computeIfAbsent(key, unused ->
                deepShieldConfig.getFakeBlockStateId(fillMaterial(environment, mode)));
    }

    /**
     * Any named Material that is a non-air block is used as-is. AUTO, unknown names and non-block
     * or air materials fall back to netherrack in the Nether, end stone in the End, and deepslate
     * elsewhere. Thanks to the cache, the warning repeats only after a reload clears it.
     */
    private static Material fillMaterial(World.Environment environment, String mode) {
        if (!mode.equals("AUTO")) {
            try {
                Material configured = Material.valueOf(mode);
                if (configured.isBlock() && !configured.isAir()) {
                    return configured;
                }
            } catch (IllegalArgumentException ignored) {
                // invalid value - fall through to AUTO
            }
            Logger.getLogger("VantaAC")
                    .warning("Invalid antifreecam.fill-block '" + mode + "', using AUTO.");
        }
        if (environment == World.Environment.NETHER) {
            return Material.NETHERRACK;
        }
        if (environment == World.Environment.THE_END) {
            return Material.END_STONE;
        }
        return Material.DEEPSLATE;
    }

    public void update(Player player, Location location) {
        if (player == null || location == null) {
            return;
        }
        World world = location.getWorld();
        if (world == null) {
            return;
        }

        UUID playerId = player.getUniqueId();
        PlayerState state = states.computeIfAbsent(playerId, unused -> new PlayerState());
        AntiFreecamSettings settings = configurationManager.current();
        int newChunkX = location.getBlockX() >> 4;
        int newChunkZ = location.getBlockZ() >> 4;
        // Computed from the previous chunk and world before they are overwritten, and true on the
        // first update since worldId is still null.
        boolean enteredChunk = state.worldId == null
                || !state.worldId.equals(world.getUID())
                || state.chunkX != newChunkX
                || state.chunkZ != newChunkZ;
        // Excludes the first update, so forgetSent runs only when an existing world id differs
        // from the new one.
        boolean worldChanged = state.worldId != null && !state.worldId.equals(world.getUID());
        if (worldChanged) {
            refreshScheduler.forgetSent(playerId);
        }
        state.worldId = world.getUID();
        state.blockY = location.getBlockY();
        state.minWorldHeight = world.getMinHeight();
        state.maxWorldHeight = world.getMaxHeight();
        state.environment = world.getEnvironment();
        boolean previousBypass = state.bypass;
        // Bypass and world flags must be refreshed before nextState, which reads both.
        state.bypass = hasBypass(player);
        state.worldEnabled = deepShieldConfig.isEnabledWorld(world);

        boolean previous = state.masking;
        boolean next = nextState(playerId, state, settings, previous, location.getY());
        state.masking = next;
        state.chunkX = newChunkX;
        state.chunkZ = newChunkZ;

        // The hook sees either kind of change, before any refresh is requested.
        if (previous != next || previousBypass != state.bypass) {
            notifyMaskChange(player);
        }

        // Refresh only when the player entered another chunk or world, or when the mask or bypass
        // state changed, so ordinary movement inside a chunk sends nothing. A bypass change re-sends
        // every chunk, as protected blocks are masked in chunks whatever their terrain-mask state.
        if (previousBypass != state.bypass) {
            // A bypass change takes precedence over a mode or chunk change, so only refreshAll
            // runs in that case.
            refreshScheduler.refreshAll(player);
        } else if (previous != next || enteredChunk) {
            refreshScheduler.refresh(player, location);
        }
    }

    /**
     * The hysteresis band keeps the current mode. For example, with maskAboveY 40 and revealBelowY
     * 0, y 50 masks, y -10 reveals, and y 20 keeps whatever was set. Disable conditions return
     * false without stamping a switch time.
     */
    private boolean nextState(UUID playerId, PlayerState state, AntiFreecamSettings settings,
            boolean current, double playerY) {
        if (!enabled || !settings.enabled() || !deepShieldConfig.isEnabled() || state.bypass
                || !state.worldEnabled) {
            return false;
        }
        boolean desired;
        if (playerY >= settings.maskAboveY()) {
            desired = true;
        } else if (playerY <= settings.revealBelowY()) {
            desired = false;
        } else {
            return current; // hysteresis band keeps the previous mode
        }
        if (desired == current) {
            return current;
        }

        // Revealing is immediate, but switching into masking waits out the cooldown. For example,
        // with a 3000 ms cooldown and a reveal at t=1000, climbing back at t=2500 stays revealed
        // until t=4000. Both kinds of switch stamp the time.
        long now = System.currentTimeMillis();
        if (desired) {
            long last = lastSwitchMillis.getOrDefault(playerId, 0L);
            if (now - last < settings.switchCooldownMillis()) {
                return current;
            }
        }
        lastSwitchMillis.put(playerId, now);
        return desired;
    }

    /**
     * Clears the cooldown and starts from unmasked, so the first update can switch into masking at
     * once, and then always asks for a refresh. While globally disabled, it untracks instead.
     */
    public void track(Player player) {
        if (player == null) {
            return;
        }
        if (!enabled) {
            untrack(player);
            return;
        }
        UUID playerId = player.getUniqueId();
        lastSwitchMillis.remove(playerId);
        PlayerState state = states.computeIfAbsent(playerId, unused -> new PlayerState());
        state.masking = false;
        update(player, player.getLocation());
        refreshScheduler.refresh(player);
    }

    /**
     * Drops the state, the switch time and the scheduler's data for the player.
     */
    public void untrack(Player player) {
        if (player == null) {
            return;
        }
        UUID playerId = player.getUniqueId();
        states.remove(playerId);
        lastSwitchMillis.remove(playerId);
        refreshScheduler.forgetPlayer(playerId);
    }

    /**
     * The flag is written first so queries on other threads see it at once. Disabling also clears
     * every stored masking mode immediately, before the per-player tasks run.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            states.values().forEach(state -> state.masking = false);
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID playerId = player.getUniqueId();
            // The lambda uses the enabled parameter, so each task follows this call's value even
            // if the field changes later.
            refreshScheduler.executeForEntity(player, () -> {
                if (enabled) {
                    track(player);
                } else {
                    PlayerState state = states.get(playerId);
                    if (state != null) {
                        state.masking = false;
                    }
                    refreshScheduler.refresh(player);
                }
            });
        }
    }

    public void applyReload(Collection<? extends Player> players) {
        // Cleared before the per-player tasks, so the switch times they stamp survive.
        lastSwitchMillis.clear();
        fillStateIds.clear(); // cached ids depend on the configured fill-block
        for (Player player : players) {
            refreshScheduler.executeForEntity(player, () -> applyReload(player));
        }
    }

    /**
     * Recomputes all state directly from the new settings, with no hysteresis or cooldown check.
     * It then stamps the switch time, so a later switch into masking waits out the cooldown. If
     * the world is null it returns early, but the state entry has already been created.
     */
    private void applyReload(Player player) {
        UUID playerId = player.getUniqueId();
        PlayerState state = states.computeIfAbsent(playerId, unused -> new PlayerState());
        Location location = player.getLocation();
        World world = location.getWorld();
        if (world == null) {
            return;
        }
        AntiFreecamSettings settings = configurationManager.current();
        state.blockY = location.getBlockY();
        state.minWorldHeight = world.getMinHeight();
        state.maxWorldHeight = world.getMaxHeight();
        state.environment = world.getEnvironment();
        state.worldId = world.getUID();
        state.chunkX = location.getBlockX() >> 4;
        state.chunkZ = location.getBlockZ() >> 4;
        state.bypass = hasBypass(player);
        state.worldEnabled = deepShieldConfig.isEnabledWorld(world);
        state.masking = enabled && deepShieldConfig.isEnabled() && settings.enabled()
                && !state.bypass && state.worldEnabled && !settings.wantsReveal(location.getY());
        lastSwitchMillis.put(playerId, System.currentTimeMillis()); // starts the switch cooldown
        refreshScheduler.refreshAll(player);
    }

    public void clear() {
        states.clear();
        lastSwitchMillis.clear();
        fillStateIds.clear();
        // Also resets the scheduler, so a cleared manager starts with no tracked players and no
        // fill-block cache.
        refreshScheduler.reset();
    }

    public int trackedPlayerCount() {
        return states.size();
    }

    public int blockY(UUID playerId) {
        PlayerState state = states.get(playerId);
        // Returns 0 for an untracked player.
        return state == null ? 0 : state.blockY;
    }

    /**
     * A bound LuckPerms integration replaces the plain Bukkit check of "vantaac.bypass".
     */
    private boolean hasBypass(Player player) {
        LuckPermsIntegration integration = this.bypassIntegration;
        if (integration != null) {
            return integration.hasBypassPermission(player);
        }
        return player.hasPermission("vantaac.bypass");
    }

    /** Attach the optional LuckPerms integration used while checking bypass permissions. */
    public void bindLuckPerms(LuckPermsIntegration integration) {
        this.bypassIntegration = integration;
    }

    /** Hook invoked when a player's mask or bypass state changes. */
    public void setMaskChangeHook(Consumer<Player> hook) {
        this.maskChangeHook = hook;
    }

    private void notifyMaskChange(Player player) {
        Consumer<Player> hook = this.maskChangeHook;
        if (hook != null) {
            hook.accept(player);
        }
    }

    /**
     * Before the first update, heights default to -64 and 320 and the environment defaults to
     * NORMAL. Fields are written by update and applyReload and read by the packet listeners, and
     * each one is volatile on its own.
     */
    private static final class PlayerState {
        volatile boolean masking;
        volatile boolean bypass;
        volatile boolean worldEnabled;
        volatile int blockY;
        volatile int minWorldHeight = -64;
        volatile int maxWorldHeight = 320;
        volatile World.Environment environment = World.Environment.NORMAL;
        volatile UUID worldId;
        volatile int chunkX;
        volatile int chunkZ;
    }
}
