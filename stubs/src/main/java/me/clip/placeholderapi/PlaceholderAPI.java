// Stand-in for PlaceholderAPI's static entry points, working on the expansions of the server's PlaceholderAPI plugin.
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.rendador.standin.PlaceholderApiStandIn;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private PlaceholderAPI() {
    }

    private static PlaceholderApiStandIn plugin() {
        return (PlaceholderApiStandIn) Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
    }

    /** False when the PlaceholderAPI plugin is not installed. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        PlaceholderApiStandIn plugin = plugin();
        if (plugin == null) {
            return false;
        }
        plugin.register(expansion);
        return true;
    }

    /** Replaces each %identifier_params% an expansion answers; unknown ones stay as written. */
    public static String setPlaceholders(Player player, String text) {
        PlaceholderApiStandIn plugin = plugin();
        if (plugin == null) {
            return text;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = plugin.expansion(matcher.group(1));
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
