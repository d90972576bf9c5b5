/*
 * Answers PlaceholderAPI requests under the identifier vantaac, so text such as %vantaac_ping%
 * resolves through onPlaceholderRequest. Each request switches over six fixed keys. Values come
 * from the player itself, from the plugin's visibility service and anti-xray module, or from
 * permission checks.
 */
package me.rendador.vantaac.placeholder;

import me.rendador.vantaac.VantaACPlugin;
import me.rendador.vantaac.antifreecam.player.PlayerVisibilityManager;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class VantaACPlaceholder extends PlaceholderExpansion {

    private final VantaACPlugin plugin;

    public VantaACPlaceholder(VantaACPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "vantaac";
    }

    @Override
    public @NotNull String getAuthor() {
        return "vanta-dev";
    }

    @Override
    public @NotNull String getVersion() {
        return "1.0.0";
    }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String params) {

        // A null player gets an empty string, so the placeholder renders blank; every case below
        // reads from the player.
        if (player == null) return "";

        PlayerVisibilityManager visibility = plugin.getVisibilityService();

        // Lowercasing the key makes %vantaac_PING% and %vantaac_ping% resolve the same.
        return switch (params.toLowerCase()) {

            case "ping" -> String.valueOf(player.getPing());

            // The visibility service may be null, so hidey falls back to "0" and masking to
            // "false" instead of throwing.
            case "hidey" ->
                    visibility == null
                            ? "0"
                            : String.valueOf(visibility.effectiveHideY(player.getUniqueId()));

            case "masking" ->
                    visibility != null && visibility.isMasking(player.getUniqueId())
                            ? "true"
                            : "false";

            case "status" ->
                    plugin.getAntiXrayModule() != null && plugin.getAntiXrayModule().isEnabled()
                            ? "ENABLED"
                            : "DISABLED";

            case "admin" ->
                    player.hasPermission("vantaac.admin") ? "true" : "false";

            case "bypass" ->
                    player.hasPermission("vantaac.bypass") ? "true" : "false";

            // Returning null tells PlaceholderAPI the key is unknown, so the original placeholder
            // text stays in place.
            default -> null;
        };
    }
}
