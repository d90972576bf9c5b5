/*
 * Reads the first "major.minor" or "major.minor.patch" number group from a version string, falling
 * back to 1.21.0 for any part that is missing or cannot be parsed. The supported flag is worked
 * out once in the constructor. isAtLeast, isAtMost and isInRange compare only major and minor,
 * never the patch.
 */
package me.rendador.vantaac.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionManager {
    /**
     * find() is used, so the match can sit anywhere in the string; "MC: 1.21.4" gives 1, 21 and 4.
     * The third group is optional and is null when absent.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

    private final String version;
    private final int majorVersion;
    private final int minorVersion;
    private final int patchVersion;
    /**
     * True only for 1.21 through 26.3, with the patch ignored. So 1.20.6 is false, 26.3.9 is true
     * and 26.4 is false.
     */
    private final boolean supported;

    public VersionManager(String versionString) {
        this.version = versionString;

        // A null or unmatched string keeps these defaults.
        int major = 1;
        int minor = 21;
        int patch = 0;
        Matcher matcher = VERSION_PATTERN.matcher(versionString == null ? "" : versionString);
        if (matcher.find()) {
            major = parseGroup(matcher, 1, major);
            minor = parseGroup(matcher, 2, minor);
            patch = parseGroup(matcher, 3, patch);
        }

        this.majorVersion = major;
        this.minorVersion = minor;
        this.patchVersion = patch;

        // Supported range: 1.21 up to and including 26.3
        this.supported = (major > 1 || major == 1 && minor >= 21)
                && (major < 26 || major == 26 && minor <= 3);
    }

    private static int parseGroup(Matcher matcher, int group, int fallback) {
        String value = matcher.group(group);
        if (value == null) return fallback;

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    public String getVersion() {
        return version;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public int getPatchVersion() {
        return patchVersion;
    }

    public boolean isSupported() {
        return supported;
    }

    /**
     * The minor number decides only when the major numbers are equal; 2.0 isAtLeast(1, 30) is
     * true.
     */
    public boolean isAtLeast(int major, int minor) {
        if (majorVersion > major) return true;
        if (majorVersion < major) return false;
        return minorVersion >= minor;
    }

    public boolean isAtMost(int major, int minor) {
        if (majorVersion < major) return true;
        if (majorVersion > major) return false;
        return minorVersion <= minor;
    }

    public boolean isInRange(int minMajor, int minMinor, int maxMajor, int maxMinor) {
        return isAtLeast(minMajor, minMinor) && isAtMost(maxMajor, maxMinor);
    }

    /**
     * Shows the parsed or default numbers, not the raw text; null input gives "1.21.0".
     */
    public String getFormattedVersion() {
        return String.format("%d.%d.%d", majorVersion, minorVersion, patchVersion);
    }
}
