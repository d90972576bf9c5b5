// Stand-in for Bukkit's plugin manager: the plugins by name, their commands and permissions, and event dispatch
// to @EventHandler methods by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler settings, long order) {
    }

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private long registered;

    /** Adds a plugin with its plugin.yml commands and permissions. */
    public void addPlugin(Plugin plugin, PluginDescription description) {
        plugins.put(plugin.getName(), plugin);
        if (description != null) {
            description.commands().forEach((name, permission) -> commands.put(name, new PluginCommand(name, plugin, permission)));
            permissionDefaults.putAll(description.permissionDefaults());
        }
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public PluginCommand getCommand(String name, Plugin owner) {
        PluginCommand command = commands.get(name);
        return command != null && command.getPlugin() == owner ? command : null;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /** What a non-op player has without the permission set on them. */
    public boolean isDefaultPermission(String permission) {
        String value = permissionDefaults.getOrDefault(permission, "op");
        return value.equals("true") || value.equals("not op");
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin javaPlugin && !plugin.isEnabled()) {
            plugin.getLogger().info("Enabling " + plugin.getName());
            // An exception from onEnable escapes here; Bukkit's loader logs it and carries on.
            javaPlugin.setEnabled(true);
        }
    }

    /** Runs onDisable, then drops the plugin's listeners and tasks. */
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin javaPlugin && plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getName());
            try {
                javaPlugin.setEnabled(false);
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getName(), exception);
            }
            // Service registrations are kept, whereas Bukkit also unregisters the plugin's
            // services on disable.
            handlers.removeIf(handler -> handler.plugin() == plugin);
            plugin.getServer().getScheduler().cancelTasks(plugin);
        }
    }

    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and a disabled plugin may register; Bukkit also takes
        // non-public handlers and throws for a plugin that is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            handlers.add(new Handler(plugin, listener, method, settings, registered++));
        }
    }

    /** Drops every handler of the listener. */
    public void unregisterAll(Listener listener) {
        handlers.removeIf(handler -> handler.listener() == listener);
    }

    /** Calls each matching handler by priority; one that throws is logged and the rest still run. */
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            // Matching is by instance, so a handler for a supertype gets every subclass event;
            // Bukkit rejects handlers for event classes without their own handler list.
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparing((Handler handler) -> handler.settings().priority()).thenComparingLong(Handler::order));
        for (Handler handler : matching) {
            if (handler.settings().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException exception) {
                Throwable cause = exception instanceof InvocationTargetException target ? target.getCause() : exception;
                Logger.getLogger(handler.plugin().getName()).log(Level.SEVERE,
                        "Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), cause);
            }
        }
    }
}
