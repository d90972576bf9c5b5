package me.rendador.vantaac;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.rendador.standin.StandInServer;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Starts the stand-in server in a temporary folder and loads the plugin from target/classes the
 * way the start command loads the jar, so tests run through the plugin as the server wires it.
 */
public final class PluginHarness implements AutoCloseable {

    public final StandInServer server;
    public final VantaACPlugin plugin;
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private final Handler capture = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logs.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private PluginHarness(Path folder, String config, boolean luckPerms, boolean placeholderApi,
            Consumer<StandInServer> beforeLoad) throws Exception {
        Logger.getLogger("VantaAC").addHandler(capture);
        if (config != null) {
            writeConfig(folder, config);
        }
        server = new StandInServer(folder.toFile(), luckPerms, placeholderApi);
        beforeLoad.accept(server);
        plugin = (VantaACPlugin) server.loadPlugin(new File("target/classes"));
        server.enablePlugins();
    }

    /** The server with both optional plugins installed and the bundled config.yml. */
    public static PluginHarness start(Path folder) throws Exception {
        return new PluginHarness(folder, null, true, true, server -> { });
    }

    /** The bundled config.yml with each "old => new" text replaced, written before the plugin starts. */
    public static PluginHarness start(Path folder, boolean luckPerms, boolean placeholderApi, String... edits) throws Exception {
        return new PluginHarness(folder, edited(edits), luckPerms, placeholderApi, server -> { });
    }

    /** The bundled config.yml, with a step run on the server before the plugin loads. */
    public static PluginHarness start(Path folder, boolean luckPerms, boolean placeholderApi,
            Consumer<StandInServer> beforeLoad) throws Exception {
        return new PluginHarness(folder, null, luckPerms, placeholderApi, beforeLoad);
    }

    public static String edited(String... edits) throws IOException {
        String config = Files.readString(Path.of("src/main/resources/config.yml"));
        for (String edit : edits) {
            String[] parts = edit.split(" => ", 2);
            if (!config.contains(parts[0])) {
                throw new IllegalArgumentException("config.yml has no '" + parts[0] + "'");
            }
            config = config.replace(parts[0], parts[1]);
        }
        return config;
    }

    public static void writeConfig(Path folder, String config) throws IOException {
        Path file = folder.resolve("plugins/VantaAC/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
    }

    public World overworld() {
        return server.getWorld("world");
    }

    public Player join(String name, double x, double y, double z, float yaw, float pitch) {
        return server.join(name, overworld(), x, y, z, yaw, pitch);
    }

    /** Ticks until the condition holds, failing after 400 ticks. */
    public void await(String what, BooleanSupplier condition) {
        if (!server.tickUntil(condition, 400)) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Lets the given number of ticks pass. */
    public void ticks(int count) {
        for (int tick = 0; tick < count; tick++) {
            server.tick();
        }
    }

    /** The block name the player's client holds at the position. */
    public static String seen(Player player, int x, int y, int z) {
        return player.getClient().blockAt(x, y, z);
    }

    public List<String> logs() {
        return List.copyOf(logs);
    }

    @Override
    public void close() {
        try {
            server.stop();
        } finally {
            Logger.getLogger("VantaAC").removeHandler(capture);
        }
    }
}
