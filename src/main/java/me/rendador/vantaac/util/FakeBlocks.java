package me.rendador.vantaac.util;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * Resolves the material used for fake blocks.
 * <p>
 * Configured materials are parsed once per mode string and cached.
 */
public final class FakeBlocks {

    private FakeBlocks() {
    }

    private static final Map<String, Material> CONFIGURED_CACHE = new ConcurrentHashMap<>();
    /**
     * Only the most recent invalid mode is remembered. Two different invalid modes used in turn
     * would each log again.
     */
    private static volatile String LAST_INVALID_MODE;

    /**
     * A mode other than AUTO that names a non-air block material is used as is. A null, AUTO or
     * unusable mode picks a material by dimension and height.
     */
    public static Material resolve(World.Environment environment, int blockY, String mode) {

        if (mode != null && !mode.equalsIgnoreCase("AUTO")) {
            String upper = mode.toUpperCase(Locale.ROOT);

            // Only valid materials are cached, so an invalid mode is parsed again on every call.
            Material cached = CONFIGURED_CACHE.get(upper);
            if (cached != null) {
                return cached;
            }

            try {
                Material resolved = Material.valueOf(upper);

                if (!resolved.isAir() && resolved.isBlock()) {
                    CONFIGURED_CACHE.put(upper, resolved);
                    return resolved;
                }
            } catch (IllegalArgumentException ignored) {
            }

            // Fall back to AUTO. Log only once per invalid mode string so we
            // don't flood the console if a broken config is on the server.
            if (!mode.equals(LAST_INVALID_MODE)) {
                LAST_INVALID_MODE = mode;
                Logger.getLogger("VantaAC").warning(
                        "Invalid fake-block-mode '" + mode
                                + "', falling back to AUTO. Use STONE, DEEPSLATE, NETHERRACK or END_STONE.");
            }
        }

        if (environment == World.Environment.NETHER) {
            return Material.NETHERRACK;
        }
        if (environment == World.Environment.THE_END) {
            return Material.END_STONE;
        }
        // Overworld and other environments switch at Y 0: blockY -1 gives DEEPSLATE, blockY 0
        // gives STONE.
        return blockY < 0
                ? Material.DEEPSLATE
                : Material.STONE;
    }
}
