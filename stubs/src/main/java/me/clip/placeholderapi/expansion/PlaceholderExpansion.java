// Stand-in for PlaceholderAPI's expansion base class.
package me.clip.placeholderapi.expansion;

import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Null leaves the placeholder as written. */
    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }
}
