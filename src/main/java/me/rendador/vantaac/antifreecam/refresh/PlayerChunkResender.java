/*
 * Builds a chunk-with-light packet for one loaded chunk and sends it to one player by reflecting
 * on the server's internal classes. The first resend call runs resolve under LOCK, which finds the
 * player and world handles, a connection field with a one-argument send method, a chunk accessor,
 * a light engine accessor and a packet constructor, and caches them in static fields. Later calls
 * reuse the cache and return false whenever any piece is missing or null. If resolution fails,
 * resolved still becomes true and supported false, so every later call returns false without
 * retrying, and the warning is logged once.
 */
package me.rendador.vantaac.antifreecam.refresh;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class PlayerChunkResender {
    private static final Object LOCK = new Object();

    /**
     * Volatile so the unlocked fast-path check in resolve sees the write made at the end of
     * resolution, along with the fields set before it.
     */
    private static volatile boolean resolved;
    private static boolean supported = true;
    private static boolean loggedFailure;

    private static Method playerGetHandle;
    private static Method worldGetHandle;
    private static Field serverPlayerConnection;
    private static Method connectionSend;

    private static Method worldGetChunkIfLoaded;
    private static Method worldGetChunkSource;
    private static Method chunkSourceGetChunkNow;
    private static Method worldGetLightEngine;
    private static Method chunkGetLevel;

    private static Constructor<?> packetConstructor;

    private PlayerChunkResender() {
    }

    /**
     * Returns true only once the packet has been passed to the connection's send method.
     */
    public static boolean resend(Player player, World world, int chunkX, int chunkZ) {
        if (player == null || world == null || !player.isOnline()) return false;
        try {
            resolve(player, world);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logFailureOnce(exception);
            return false;
        }
        // Covers a failed resolution from an earlier call, where resolve returns without throwing.
        if (!supported) return false;
        try {
            Object serverPlayer = playerGetHandle.invoke(player);
            Object serverLevel = worldGetHandle.invoke(world);
            Object chunk = loadChunkIfPresent(serverLevel, chunkX, chunkZ);
            // If the accessors find no chunk the call ends with false and nothing is sent.
            if (chunk == null) return false;
            Object lightEngine = resolveLightEngine(serverLevel, chunk);
            if (lightEngine == null) return false;
            Object connection = serverPlayerConnection.get(serverPlayer);
            if (connection == null) return false;
            // A null packet means the chunk or light engine did not match the constructor's first
            // two parameter types.
            Object packet = newPacket(chunk, lightEngine);
            if (packet == null) return false;
            connectionSend.invoke(connection, packet);
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logFailureOnce(exception);
            return false;
        }
    }

    public static boolean isSupported() {
        synchronized (LOCK) {
            // False before the first resolve call, even though supported starts as true.
            return supported && resolved;
        }
    }

    private static void resolve(Player player, World world) throws ReflectiveOperationException {
        // Checked once without the lock and again inside it so only one thread performs
        // resolution.
        if (resolved) return;
        synchronized (LOCK) {
            if (resolved) return;
            try {
                playerGetHandle = player.getClass().getMethod("getHandle");
                worldGetHandle = world.getClass().getMethod("getHandle");
                Object serverPlayer = playerGetHandle.invoke(player);
                Object serverLevel = worldGetHandle.invoke(world);
                resolveConnection(serverPlayer.getClass());
                resolveChunkAccess(serverLevel.getClass());
                resolveLightEngineAccessor(serverLevel.getClass());
                Class<?> packetClass = Class.forName("net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket");
                packetConstructor = pickConstructor(packetClass);
                // Either chunk accessor is enough, but the connection, send method, light engine
                // accessor and constructor are all required.
                supported = packetConstructor != null
                        && serverPlayerConnection != null
                        && connectionSend != null
                        && (worldGetChunkIfLoaded != null || chunkSourceGetChunkNow != null)
                        && worldGetLightEngine != null;
            } catch (ReflectiveOperationException | RuntimeException exception) {
                supported = false;
                throw exception;
            } finally {
                // Marking resolved even on failure means resolution is attempted only once per
                // class load.
                resolved = true;
            }
        }
    }

    // Finds the first instance field whose type exposes a single-argument send method.
    private static void resolveConnection(Class<?> serverPlayerClass) throws ReflectiveOperationException {
        for (Class<?> type = serverPlayerClass; type != null; type = type.getSuperclass()) {
            // getDeclaredFields includes private fields and returns them in no guaranteed order,
            // so with several matches the one chosen depends on reflection order.
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                Method send = findSendMethod(field.getType());
                if (send == null) continue;
                // Needed because the matching field may be private.
                field.setAccessible(true);
                serverPlayerConnection = field;
                connectionSend = send;
                return;
            }
        }
        // The exception reaches resolve's catch, which sets supported to false.
        throw new NoSuchFieldException("No packet sending connection field on " + serverPlayerClass.getName());
    }

    private static Method findSendMethod(Class<?> connectionClass) {
        for (Class<?> type = connectionClass; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                // The first method named send with one parameter is accepted, whatever that
                // parameter's type.
                if (!method.getName().equals("send")) continue;
                if (method.getParameterCount() != 1) continue;
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    private static void resolveChunkAccess(Class<?> serverLevelClass) throws ReflectiveOperationException {
        // Accessors are tried in this order: getChunkIfLoadedImmediately, then getChunkIfLoaded,
        // then the chunk source's getChunkNow.
        worldGetChunkIfLoaded = findMethod(serverLevelClass, "getChunkIfLoadedImmediately", int.class, int.class);
        if (worldGetChunkIfLoaded == null) {
            worldGetChunkIfLoaded = findMethod(serverLevelClass, "getChunkIfLoaded", int.class, int.class);
        }
        if (worldGetChunkIfLoaded == null) {
            // The chunk-source route is looked up only when neither direct accessor exists.
            worldGetChunkSource = findMethod(serverLevelClass, "getChunkSource");
            if (worldGetChunkSource != null) {
                chunkSourceGetChunkNow = findMethod(worldGetChunkSource.getReturnType(), "getChunkNow", int.class, int.class);
            }
        }
        if (worldGetChunkIfLoaded == null && chunkSourceGetChunkNow == null) {
            throw new NoSuchMethodException("No non-loading chunk accessor on " + serverLevelClass.getName());
        }
    }

    private static void resolveLightEngineAccessor(Class<?> serverLevelClass) throws ReflectiveOperationException {
        worldGetLightEngine = findMethod(serverLevelClass, "getLightEngine");
        if (worldGetLightEngine == null) {
            throw new NoSuchMethodException("No getLightEngine() on " + serverLevelClass.getName());
        }
    }

    // Prefers the widest public constructor whose parameters after the first two are non-primitive, so they can be passed as null.
    private static Constructor<?> pickConstructor(Class<?> packetClass) {
        Constructor<?> best = null;
        for (Constructor<?> constructor : packetClass.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length < 2) continue;
            boolean nullableTail = true;
            for (int index = 2; index < parameters.length; index++) {
                if (parameters[index].isPrimitive()) {
                    nullableTail = false;
                    break;
                }
            }
            if (!nullableTail) continue;
            // Example: with constructors of two object parameters and of four object parameters,
            // the four-parameter one wins; one whose third parameter is an int is skipped. On
            // equal length the first one seen is kept.
            if (best == null || parameters.length > best.getParameterCount()) {
                best = constructor;
            }
        }
        return best;
    }

    private static Object loadChunkIfPresent(Object serverLevel, int chunkX, int chunkZ) throws ReflectiveOperationException {
        // The chunk source is only resolved when no direct accessor was found, so in practice one
        // of the two paths runs.
        if (worldGetChunkIfLoaded != null) {
            Object chunk = worldGetChunkIfLoaded.invoke(serverLevel, chunkX, chunkZ);
            if (chunk != null) return chunk;
        }
        if (worldGetChunkSource != null && chunkSourceGetChunkNow != null) {
            Object chunkSource = worldGetChunkSource.invoke(serverLevel);
            if (chunkSource != null) {
                return chunkSourceGetChunkNow.invoke(chunkSource, chunkX, chunkZ);
            }
        }
        return null;
    }

    private static Object resolveLightEngine(Object serverLevel, Object chunk) throws ReflectiveOperationException {
        Object lightEngine = worldGetLightEngine.invoke(serverLevel);
        if (lightEngine != null) return lightEngine;
        // The getLevel method is looked up from the first chunk that reaches this path and cached
        // for all later calls.
        if (chunkGetLevel == null) {
            chunkGetLevel = findMethod(chunk.getClass(), "getLevel");
        }
        if (chunkGetLevel != null) {
            Object levelReader = chunkGetLevel.invoke(chunk);
            if (levelReader != null) {
                Method lightEngineMethod = findMethod(levelReader.getClass(), "getLightEngine");
                if (lightEngineMethod != null) {
                    return lightEngineMethod.invoke(levelReader);
                }
            }
        }
        return null;
    }

    private static Object newPacket(Object chunk, Object lightEngine) throws ReflectiveOperationException {
        // Parameters after the first two stay null, which pickConstructor allows by rejecting
        // primitive types there.
        Class<?>[] parameters = packetConstructor.getParameterTypes();
        Object[] arguments = new Object[parameters.length];
        // Checking types first returns null instead of letting newInstance throw
        // IllegalArgumentException on a mismatch.
        if (!parameters[0].isInstance(chunk)) return null;
        if (!parameters[1].isInstance(lightEngine)) return null;
        arguments[0] = chunk;
        arguments[1] = lightEngine;
        return packetConstructor.newInstance(arguments);
    }

    /**
     * Walks up the superclasses, matching the exact parameter types and including non-public
     * methods, and returns null if no class declares it.
     */
    private static Method findMethod(Class<?> clazz, String name, Class<?>... parameters) {
        Class<?> type = clazz;
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod(name, parameters);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    private static void logFailureOnce(Throwable exception) {
        synchronized (LOCK) {
            // The flag is set under the lock while the log call happens outside it, so only the
            // first failure is written.
            if (loggedFailure) return;
            loggedFailure = true;
        }
        Logger.getLogger("VantaAC").log(Level.WARNING,
                "VantaAC could not hook NMS chunk packets on this server version. Anti-freecam will still mask chunks as they are sent, but chunks that are already on a client will not be re-sent after a mask/reveal switch.",
                exception);
    }

    public static List<String> describe() {
        ArrayList<String> lines = new ArrayList<>(4);
        synchronized (LOCK) {
            lines.add("NMS resender resolved=" + resolved + " supported=" + supported);
            lines.add("connection field=" + (serverPlayerConnection == null ? "none" : serverPlayerConnection.getDeclaringClass().getSimpleName() + "." + serverPlayerConnection.getName()));
            // Reports which chunk access route resolution settled on, or none before resolution.
            lines.add("chunk accessor=" + (worldGetChunkIfLoaded != null ? "getChunkIfLoaded" : chunkSourceGetChunkNow != null ? "chunkSource.getChunkNow" : "none"));
            lines.add("packet constructor=" + (packetConstructor == null ? "none" : packetConstructor.getParameterCount() + " parameters"));
        }
        return lines;
    }

    public static Location chunkOrigin(World world, int chunkX, int chunkZ) {
        // Chunk coordinates shift left by 4 to the chunk's minimum block corner at y 0: chunk 3
        // gives block 48, chunk -1 gives block -16.
        return new Location(world, chunkX << 4, 0.0D, chunkZ << 4);
    }
}
