package me.rendador.vantaac.luckperms;

import me.rendador.vantaac.VantaACPlugin;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Answers the bypass check from LuckPerms' own permission data, so a bypass granted in LuckPerms
 * counts even where Bukkit's permission view lags behind it.
 */
public final class LuckPermsIntegration {

    private static final String BYPASS_PERMISSION = "vantaac.bypass";

    private final LuckPerms luckPerms;

    /**
     * Obtains the API from Bukkit's services manager, where LuckPerms registers it. Throws when it
     * is not registered, so onEnable can log a warning and carry on without the integration.
     */
    public LuckPermsIntegration(VantaACPlugin plugin) {
        RegisteredServiceProvider<LuckPerms> provider = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
        if (provider == null) {
            throw new IllegalStateException("the LuckPerms API is not registered");
        }
        this.luckPerms = provider.getProvider();
    }

    /**
     * A player whose LuckPerms user is not loaded has no LuckPerms data, and so no bypass.
     */
    public boolean hasBypassPermission(Player player) {
        User user = luckPerms.getUserManager().getUser(player.getUniqueId());
        return user != null && user.getCachedData().getPermissionData().checkPermission(BYPASS_PERMISSION).asBoolean();
    }
}
