// Part of the stand-in Paper server: the plugin named PlaceholderAPI, holding the registered expansions.
package me.rendador.standin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Server;

public final class PlaceholderApiStandIn extends StandInPlugin {
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public PlaceholderApiStandIn(Server server) {
        super(server, "PlaceholderAPI");
    }

    /** A later expansion with the same identifier replaces the earlier one. */
    public void register(PlaceholderExpansion expansion) {
        expansions.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    public PlaceholderExpansion expansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }
}
