/*
 * Holds the anti-freecam settings as an immutable record. from reads each value under the
 * antifreecam section first and otherwise at top level, then clamps the height thresholds, radius
 * and budget into a consistent shape. The compact constructor rejects whatever is still out of
 * range. wantsMasking and wantsReveal compare a player's Y against the two thresholds; since
 * maskAboveY is greater than revealBelowY, a player between them satisfies neither.
 */
package me.rendador.vantaac.antifreecam.config;

import org.bukkit.configuration.Configuration;

/**
 * Immutable anti-freecam configuration.
 */
public record AntiFreecamSettings(
        boolean enabled,
        int hideBlocksBelowY,
        int maskAboveY,
        int revealBelowY,
        long switchCooldownMillis,
        int revealRadiusChunks,
        int chunkRefreshBudgetPerTick,
        String fillBlock) {

    private static final String SECTION = "antifreecam";

    /**
     * Minimum distance kept between hideBlocksBelowY and revealBelowY.
     */
    public static final int MIN_REVEAL_GAP = 8;
    /**
     * These checks also guard direct construction; through from, only a negative switch-cooldown
     * can still throw, because the other values are clamped first. A null or blank fill block
     * becomes AUTO.
     */
    public AntiFreecamSettings {
        if (maskAboveY <= revealBelowY) {
            throw new IllegalArgumentException("antifreecam.mask-above-y must be greater than antifreecam.reveal-below-y");
        }
        if (switchCooldownMillis < 0) {
            throw new IllegalArgumentException("antifreecam.switch-cooldown must not be negative");
        }
        if (revealRadiusChunks < 1) {
            throw new IllegalArgumentException("antifreecam.reveal-radius-chunks must be at least 1");
        }
        if (chunkRefreshBudgetPerTick < 1) {
            throw new IllegalArgumentException("antifreecam.chunk-refresh-budget-per-tick must be at least 1");
        }
        if (fillBlock == null || fillBlock.isBlank()) {
            fillBlock = "AUTO";
        }
    }

    public static AntiFreecamSettings from(Configuration configuration) {
        int hideBlocksBelowY = intValue(configuration, "hide-blocks-below-y", 30);
        int revealBelowY = intValue(configuration, "reveal-below-y", 42);
        int maskAboveY = intValue(configuration, "mask-above-y", 46);
        // Keep revealBelowY at least MIN_REVEAL_GAP above hideBlocksBelowY, and maskAboveY above revealBelowY
        revealBelowY = Math.max(revealBelowY, hideBlocksBelowY + MIN_REVEAL_GAP);
        // With the defaults (hide 30, reveal 42, mask 46), reveal stays 42 because 30+8=38, and
        // mask stays 46. With hide 40, reveal becomes 48, and mask 46 is at most 48, so it becomes
        // 52.
        if (maskAboveY <= revealBelowY) {
            maskAboveY = revealBelowY + 4;
        }
        return new AntiFreecamSettings(
                booleanValue(configuration, "enabled", true),
                hideBlocksBelowY,
                maskAboveY,
                revealBelowY,
                intValue(configuration, "switch-cooldown", 2000),
                Math.max(1, intValue(configuration, "reveal-radius-chunks", 3)),
                Math.max(1, intValue(configuration, "chunk-refresh-budget-per-tick", 16)),
                stringValue(configuration, "fill-block", "AUTO"));
    }

    private static int intValue(Configuration configuration, String key, int fallback) {
        String path = SECTION + "." + key;
        // The section path wins only when it holds an int; otherwise the top-level key is read
        // with the fallback, so a non-int antifreecam.switch-cooldown falls through to
        // switch-cooldown or 2000.
        return configuration.isInt(path) ? configuration.getInt(path) : configuration.getInt(key, fallback);
    }

    private static boolean booleanValue(Configuration configuration, String key, boolean fallback) {
        String path = SECTION + "." + key;
        return configuration.isBoolean(path) ? configuration.getBoolean(path) : configuration.getBoolean(key, fallback);
    }

    private static String stringValue(Configuration configuration, String key, String fallback) {
        String path = SECTION + "." + key;
        // Unlike ints and booleans, strings get no top-level lookup: anything but a string at the
        // section path yields the fallback.
        return configuration.isString(path) ? configuration.getString(path, fallback) : fallback;
    }

    /**
     * Player is high enough that deep terrain should be masked.
     */
    public boolean wantsMasking(double playerY) {
        return playerY >= maskAboveY;
    }

    /**
     * Player is low enough that nearby real terrain is revealed.
     */
    public boolean wantsReveal(double playerY) {
        return playerY <= revealBelowY;
    }
}
