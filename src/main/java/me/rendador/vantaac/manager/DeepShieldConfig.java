/*
 * Loads config.yml from the plugin data folder into volatile fields and answers reads from them.
 * The constructor writes the bundled file if none exists and then loads it, so getters hold loaded
 * values once construction returns. reload parses every list and map into local collections before
 * assigning any field, so readers never see a half-built collection, though during a reload some
 * fields may already be new while others are still old. Protected and filler checks on block state
 * ids are memoized in two int arrays that reload swaps for empty ones under the object lock. Fake
 * state ids are memoized per Material and kept across reloads.
 */
package me.rendador.vantaac.manager;

import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.protocol.world.states.type.StateType;
import com.github.retrooper.packetevents.protocol.world.states.type.StateTypes;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.rendador.vantaac.VantaACPlugin;
import me.rendador.vantaac.util.FakeBlocks;
import me.rendador.vantaac.util.TextUtil;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;

public final class DeepShieldConfig {

    private final VantaACPlugin plugin;
    /**
     * Points at config.yml in the data folder; saveDefaultConfig checks it and reload reads it.
     */
    private File configFile;
    /**
     * The raw YAML from the latest reload, handed out by getConfig for keys read directly.
     */
    private volatile FileConfiguration config;
    private volatile double revealRadius;
    private volatile boolean showThanksMessage;
    private volatile boolean frustumCulling;
    private volatile int visibilityBuffer;
    private volatile long scanInterval;
    private volatile int workerThreads;
    private volatile String fakeBlockMode;
    private volatile Component prefix;
    private volatile boolean enabled;
    /**
     * Zero or below means no height cap in getProtectedMaxY.
     */
    private volatile int yThreshold;
    /**
     * Unmodifiable view over an EnumSet; names that are not Materials are dropped with a warning
     * during reload.
     */
    private volatile Set<Material> protectedBlocks = Collections.emptySet();
    private volatile Set<String> enabledWorlds = Collections.emptySet();

    private volatile boolean antiEspEnabled;
    private volatile double antiEspRevealRadius;
    private volatile double antiEspVisibleRadius;
    private volatile boolean antiEspObfuscateMobs;
    private volatile boolean antiEspHideUndergroundMobs;
    private volatile boolean hideInvisibleEntities;
    private volatile boolean antiEspObfuscatePlayers;
    private volatile boolean antiEspObfuscateEntitySounds;
    private volatile boolean antiEspHideMaskedParticles;
    private volatile Set<EntityType> extraEntityHide = Collections.emptySet();

    /**
     * Lower-cased Material names, the form compared with packetevents state type names; the
     * lookups also compare this reference by identity to detect a reload.
     */
    private volatile Set<String> protectedTypeNames = Collections.emptySet();
    /**
     * Indexed by global state id with the 0/1/2 encoding described at remember, grown by copying.
     */
    private volatile int[] stateProtectedCache = new int[0];
    private volatile int[] stateFillerCache = new int[0];

    /**
     * Never cleared by reload; a -1 answer for a material with no usable state is cached too.
     */
    private final Map<Material, Integer> fakeStateIds = new ConcurrentHashMap<>();

    /**
     * Keyed by world name; worlds without an entry use the global reveal radius.
     */
    private volatile Map<String, Double> worldRadiusOverrides = Collections.emptyMap();

    /**
     * Saving the defaults first means the first load reads the bundled settings instead of a
     * missing file.
     */
    public DeepShieldConfig(VantaACPlugin plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
        saveDefaultConfig();
        reload();
    }

    public void saveDefaultConfig() {
        // Copies the bundled file only when none exists, so edits to an existing file are kept.
        if (!configFile.exists()) {
            plugin.saveResource("config.yml", false);
        }
    }

    public void reload() {
        final YamlConfiguration loaded = YamlConfiguration.loadConfiguration(configFile);

        // Read first because it is the fallback for each world override, e.g. a non-numeric
        // override value becomes 48.0 when reveal-radius is absent.
        final double loadedReveal = loaded.getDouble("reveal-radius", 48.0);

        final Map<String, Double> radiusOverrides = new HashMap<>();
        if (loaded.isConfigurationSection("world-radius-overrides")) {
            for (final String worldName : loaded.getConfigurationSection("world-radius-overrides").getKeys(false)) {
                radiusOverrides.put(worldName, loaded.getDouble("world-radius-overrides." + worldName, loadedReveal));
            }
        }

        // A missing enabled-worlds list gives an empty set, so isEnabledWorld is false for every
        // world.
        final Set<String> worlds = new HashSet<>(loaded.getStringList("enabled-worlds"));

        final Set<Material> materials = EnumSet.noneOf(Material.class);
        for (final String strMat : loaded.getStringList("protected-blocks")) {
            try {
                // Locale.ROOT keeps the upper-casing independent of the server locale, so
                // "diamond_ore" maps to DIAMOND_ORE everywhere.
                materials.add(Material.valueOf(strMat.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid Material in config: " + strMat);
            }
        }

        final Set<EntityType> extraEntities = EnumSet.noneOf(EntityType.class);
        for (final String typeName : loaded.getStringList("anti-esp.extra-entity-hide")) {
            try {
                extraEntities.add(EntityType.valueOf(typeName.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid EntityType in config: " + typeName);
            }
        }

        // Fields are assigned only after every collection above is fully built.
        this.config = loaded;
        this.revealRadius = loadedReveal;
        this.showThanksMessage = loaded.getBoolean("show-thanks-message", true);
        this.frustumCulling = loaded.getBoolean("frustum-culling", true);
        // Clamped to at least 1, so 0 or a negative value becomes 1.
        this.visibilityBuffer = Math.max(1, loaded.getInt("visibility-buffer", 3));
        this.scanInterval = Math.max(1, loaded.getInt("scan-interval", 1));
        this.workerThreads = loaded.getInt("worker-threads", -1);
        this.fakeBlockMode = loaded.getString("fake-block-mode", "AUTO");
        // Parsed once per reload, so getPrefix returns the same Component until the next reload.
        this.prefix = TextUtil.deserialize(loaded.getString("prefix", "&#8353ff&lVANTAAC &7▶"));
        this.enabled = loaded.getBoolean("enabled", true);
        this.yThreshold = loaded.getInt("y-threshold", 0);
        this.worldRadiusOverrides = Collections.unmodifiableMap(radiusOverrides);
        this.enabledWorlds = Collections.unmodifiableSet(worlds);
        this.protectedBlocks = Collections.unmodifiableSet(materials);
        this.extraEntityHide = Collections.unmodifiableSet(extraEntities);

        // Built from the parsed Materials, e.g. DIAMOND_ORE becomes diamond_ore.
        final Set<String> typeNames = new HashSet<>();
        for (final Material material : materials) {
            typeNames.add(material.name().toLowerCase(Locale.ROOT));
        }
        // Fresh empty arrays drop answers that were computed against the previous protected set.
        // They are swapped under the lock the lookups store under, together with the names, so a
        // lookup that read the old names cannot store into the new arrays.
        synchronized (this) {
            this.protectedTypeNames = Collections.unmodifiableSet(typeNames);
            this.stateProtectedCache = new int[0];
            this.stateFillerCache = new int[0];
        }

        // These anti-ESP values are assigned after the cache swap and are not part of it.
        this.antiEspEnabled = loaded.getBoolean("anti-esp.enabled", true);
        this.antiEspRevealRadius = loaded.getDouble("anti-esp.reveal-radius", 64.0);
        // Negative values clamp to 0, e.g. -5 becomes 0.
        this.antiEspVisibleRadius = Math.max(0.0, loaded.getDouble("anti-esp.visible-radius", 0.0));
        this.antiEspObfuscateMobs = loaded.getBoolean("anti-esp.obfuscate-mobs", true);
        this.antiEspHideUndergroundMobs = loaded.getBoolean("anti-esp.hide-underground-mobs", true);
        this.antiEspObfuscatePlayers = loaded.getBoolean("anti-esp.obfuscate-players", false);
        this.hideInvisibleEntities = loaded.getBoolean("anti-esp.hide-invisible-entities", false);
        this.antiEspObfuscateEntitySounds = loaded.getBoolean("anti-esp.obfuscate-entity-sounds", true);
        this.antiEspHideMaskedParticles = loaded.getBoolean("anti-esp.hide-masked-particles", true);

        // With no enabled worlds the list after the colon is empty.
        plugin.getLogger().info("Config reloaded! Active in: " + String.join(", ", this.enabledWorlds));
    }

    public Set<String> getEnabledWorldsCopy() {
        // A fresh set, so callers can change it without touching the shared snapshot.
        return new HashSet<>(enabledWorlds);
    }

    public boolean isEnabledWorld(World world) {
        return world != null && enabledWorlds.contains(world.getName());
    }

    public FileConfiguration getConfig() {
        return config;
    }

    /**
     * An override beats the global value: with an override of 32 for one world and reveal-radius
     * 48, that world gets 32 and every other or a null world gets 48.
     */
    public double getRevealRadius(World world) {
        if (world != null) {
            final Double override = worldRadiusOverrides.get(world.getName());
            if (override != null) return override;
        }
        return revealRadius;
    }

    public double getRevealRadius() {
        return revealRadius;
    }

    public boolean isShowThanksMessage() {
        return showThanksMessage;
    }

    public boolean isFrustumCulling() {
        return frustumCulling;
    }

    public int getVisibilityBuffer() {
        return visibilityBuffer;
    }

    public long getScanInterval() {
        return scanInterval;
    }

    public int getWorkerThreads() {
        return workerThreads;
    }

    public String getFakeBlockMode() {
        return fakeBlockMode;
    }

    public Component getPrefix() {
        return prefix;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getDetectionRadius() {
        // Truncates toward zero, e.g. 48.9 gives 48, and ignores per-world overrides.
        return (int) revealRadius;
    }

    public int getYThreshold() {
        return yThreshold;
    }

    public int getProtectedMaxY() {
        final int threshold = yThreshold;
        // The default threshold of 0 yields Integer.MAX_VALUE, meaning no cap; 40 yields 40.
        return threshold > 0 ? threshold : Integer.MAX_VALUE;
    }

    public boolean isValuable(Material material) {
        return material != null && protectedBlocks.contains(material);
    }

    public Set<Material> getProtectedBlocks() {
        // Returns the current unmodifiable snapshot; a reload replaces the field, so a held
        // reference keeps the old set.
        return protectedBlocks;
    }

    /**
     * Reads the cache snapshot without locking. An entry of 0, or an id past the end, falls
     * through to a fresh lookup whose result is then stored, unless a reload came in between.
     */
    public boolean isProtectedStateId(int globalStateId) {
        // Negative ids cannot index the cache and count as unprotected without being stored.
        if (globalStateId < 0) return false;

        final int[] cache = stateProtectedCache;
        if (globalStateId < cache.length) {
            final int known = cache[globalStateId];
            if (known != 0) return known == 2;
        }

        // The names are read once before the lookup so the identity check below can tell whether a
        // reload replaced them meanwhile.
        final Set<String> names = protectedTypeNames;
        final WrappedBlockState state = WrappedBlockState.getByGlobalId(globalStateId);
        // An id with no known state counts as unprotected, and that answer is cached as well.
        final boolean protectedBlock = state != null && names.contains(state.getType().getName());

        // The lock also serializes growth, since remember may copy the array and two unlocked
        // writers could each drop the other's entry; the result is still returned when it is not
        // stored.
        synchronized (this) {
            if (names == protectedTypeNames) {
                stateProtectedCache = remember(stateProtectedCache, globalStateId, protectedBlock);
            }
        }
        return protectedBlock;
    }

    public boolean isFillerStateId(int globalStateId) {
        if (globalStateId < 0) return false;

        final int[] cache = stateFillerCache;
        if (globalStateId < cache.length) {
            final int known = cache[globalStateId];
            if (known != 0) return known == 2;
        }

        final Set<String> names = protectedTypeNames;
        final WrappedBlockState state = WrappedBlockState.getByGlobalId(globalStateId);
        boolean filler = false;
        // A protected type never counts as filler, even when it is occluding.
        if (state != null && !names.contains(state.getType().getName())) {
            // No matching Material gives null, which isFillerMaterial treats as not filler.
            final Material material = Material.matchMaterial(state.getType().getName());
            filler = isFillerMaterial(material);
        }

        synchronized (this) {
            if (names == protectedTypeNames) {
                stateFillerCache = remember(stateFillerCache, globalStateId, filler);
            }
        }
        return filler;
    }

    public boolean isFillerMaterialType(Material material) {
        // The same rule as isFillerStateId, applied to a Material directly without caching.
        return material != null && !isValuable(material) && isFillerMaterial(material);
    }

    private static boolean isFillerMaterial(Material material) {
        // Filler means a non-air block that occludes light, e.g. STONE.
        return material != null && material.isBlock()
                && !material.isAir() && material.isOccluding();
    }

    // Cache entries: 0 = not yet looked up, 1 = false, 2 = true
    private static int[] remember(int[] cache, int globalStateId, boolean value) {
        // The caller must store the returned array, which is either the input written in place or
        // a grown copy.
        int[] working = cache;
        if (globalStateId >= working.length) {
            // Grows to the largest of id+1, 256 and double the length: empty and id 10 gives 256,
            // length 256 and id 300 gives 512, length 256 and id 600 gives 601.
            working = Arrays.copyOf(working, Math.max(globalStateId + 1, Math.max(256, working.length * 2)));
        }
        working[globalStateId] = value ? 2 : 1;
        return working;
    }

    public boolean isAntiEspObfuscateEntitySounds() {
        return antiEspObfuscateEntitySounds;
    }

    public boolean isAntiEspHideMaskedParticles() {
        return antiEspHideMaskedParticles;
    }

    public int getFakeBlockStateId(Material fakeMaterial) {
        // Null or non-block materials return -1 without touching the cache.
        if (fakeMaterial == null || !fakeMaterial.isBlock()) return -1;
        return fakeStateIds.computeIfAbsent(fakeMaterial, DeepShieldConfig::lookupDefaultStateId);
    }

    private static int lookupDefaultStateId(Material material) {
        // Uses the key without its namespace, e.g. "stone", to find the packetevents state type;
        // an unknown or air type gives -1.
        final StateType type = StateTypes.getByName(material.getKey().getKey());
        if (type == null || type.isAir()) return -1;

        final WrappedBlockState state = WrappedBlockState.getDefaultState(type);
        // The default state is checked for air again before its global id is used.
        return state.getType().isAir() ? -1 : state.getGlobalId();
    }

    public Material getFakeMaterial(World world, int blockY) {
        // A null world is treated as the overworld environment.
        final World.Environment environment = world == null ? World.Environment.NORMAL : world.getEnvironment();
        return FakeBlocks.resolve(environment, blockY, getFakeBlockMode());
    }

    public boolean isAntiEspEnabled() {
        return antiEspEnabled;
    }

    public double getAntiEspRevealRadius() {
        return antiEspRevealRadius;
    }

    public double getAntiEspVisibleRadius() {
        return antiEspVisibleRadius;
    }

    public boolean isAntiEspObfuscatePlayers() {
        return antiEspObfuscatePlayers;
    }

    public boolean isHideInvisibleEntities() {
        return hideInvisibleEntities;
    }

    public Set<EntityType> getExtraEntityHide() {
        return extraEntityHide;
    }

    public boolean isAntiEspObfuscateMobs() {
        return antiEspObfuscateMobs;
    }

    public boolean isAntiEspHideUndergroundMobs() {
        return antiEspHideUndergroundMobs;
    }

    public List<String> describeProtectedBlocks() {
        // Sorted by name rather than by enum order, returned as an unmodifiable list.
        return protectedBlocks.stream().map(Enum::name).sorted().toList();
    }
}
