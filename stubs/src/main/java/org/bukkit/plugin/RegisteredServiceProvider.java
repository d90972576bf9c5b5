// Stand-in for Bukkit's registered service provider.
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(Class<T> service, T provider, Plugin plugin) {
    public T getProvider() {
        return provider;
    }
}
