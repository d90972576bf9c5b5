// Part of the stand-in Paper server: the plugin named LuckPerms. It registers the real LuckPerms API type as a
// Bukkit service, answered by a dynamic proxy from its own per-player permission data (console line "lp").
package me.rendador.standin;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.util.Tristate;

import org.bukkit.Server;
import org.bukkit.plugin.ServicePriority;

public final class LuckPermsStandIn extends StandInPlugin {
    private final Map<UUID, Map<String, Boolean>> permissions = new ConcurrentHashMap<>();

    public LuckPermsStandIn(Server server) {
        super(server, "LuckPerms");
        server.getServicesManager().register(LuckPerms.class, api(), this, ServicePriority.Normal);
    }

    /** Sets a node in LuckPerms' own data for the player. */
    public void set(UUID playerId, String node, boolean value) {
        permissions.computeIfAbsent(playerId, id -> new ConcurrentHashMap<>()).put(node, value);
    }

    private LuckPerms api() {
        UserManager users = proxy(UserManager.class, (name, args) -> name.equals("getUser") ? user((UUID) args[0]) : null);
        return proxy(LuckPerms.class, (name, args) -> name.equals("getUserManager") ? users : null);
    }

    private User user(UUID playerId) {
        CachedPermissionData data = proxy(CachedPermissionData.class, (name, args) -> {
            if (!name.equals("checkPermission")) {
                return null;
            }
            Boolean value = permissions.getOrDefault(playerId, Map.of()).get((String) args[0]);
            return value == null ? Tristate.UNDEFINED : Tristate.of(value);
        });
        CachedDataManager cached = proxy(CachedDataManager.class, (name, args) -> name.equals("getPermissionData") ? data : null);
        return proxy(User.class, (name, args) -> name.equals("getCachedData") ? cached : null);
    }

    /** Answers the named calls; any other call fails, since the plugin makes none. */
    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> self == args[0];
                    case "hashCode" -> System.identityHashCode(self);
                    default -> type.getSimpleName() + " (LuckPerms stand-in)";
                };
            }
            Object answer = answers.apply(method.getName(), args);
            if (answer == null) {
                throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " is not part of the LuckPerms stand-in");
            }
            return answer;
        }));
    }
}
