// Stand-in for Bukkit's NamespacedKey.
package org.bukkit;

public record NamespacedKey(String key) {
    /** A key in the minecraft namespace, the only one the stand-in has. */
    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(key);
    }

    public String getKey() {
        return key;
    }
}
