// Part of the stand-in Paper server: reads console lines and runs each on the main thread between ticks,
// which go on at 20 a second; "wait <ticks>" lets that many ticks pass before the next line.
package me.rendador.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public final class Console {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private static final Set<String> POSITIONED = Set.of("join", "tp", "setblock", "fill", "explode", "spawn", "particle");

    private final StandInServer server;

    public Console(StandInServer server) {
        this.server = server;
    }

    /** Ticks and runs the lines of the input until it ends. */
    public void run(InputStream input) throws InterruptedException {
        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.put(Optional.of(line));
                }
            } catch (IOException | InterruptedException ignored) {
                // the end of the input either way
            }
            lines.add(Optional.empty());
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long waitTicks = 0;
        long next = System.nanoTime();
        while (true) {
            while (waitTicks == 0) {
                Optional<String> line = lines.poll();
                if (line == null) {
                    break;
                }
                if (line.isEmpty()) {
                    return;
                }
                waitTicks = handle(line.get());
            }
            server.tick();
            if (waitTicks > 0) {
                waitTicks--;
            }
            next += TICK_NANOS;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                TimeUnit.NANOSECONDS.sleep(sleep);
            }
        }
    }

    /** Runs one line; returns the ticks to wait before the next. A failing line is reported and skipped. */
    public long handle(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return 0;
        }
        String[] words = trimmed.split("\\s+");
        try {
            return run(words, trimmed, line.stripLeading());
        } catch (RuntimeException failure) {
            StandInServer.print("Could not run '" + trimmed + "': " + failure);
            return 0;
        }
    }

    /**
     * Lines that take a position may end in "in <world>"; without it they act in "world", and tp in the
     * player's own world. The tab line reads the untrimmed line, as a trailing space starts a new argument.
     */
    private long run(String[] words, String line, String untrimmed) {
        World world = server.getWorld("world");
        boolean namesWorld = words.length > 2 && words[words.length - 2].equalsIgnoreCase("in")
                && POSITIONED.contains(words[0].toLowerCase(Locale.ROOT));
        if (namesWorld) {
            world = server.getWorld(words[words.length - 1]);
            if (world == null) {
                throw new IllegalArgumentException("no world named " + words[words.length - 1]);
            }
            words = Arrays.copyOf(words, words.length - 2);
        }
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "wait" -> {
                return Long.parseLong(words[1]);
            }
            case "join" -> server.join(words[1], world, number(words[2]), number(words[3]), number(words[4]),
                    words.length > 6 ? (float) number(words[5]) : 0f, words.length > 6 ? (float) number(words[6]) : 0f);
            case "quit" -> server.quit(player(words[1]));
            case "tp" -> {
                Player player = player(words[1]);
                server.teleport(player, new Location(namesWorld ? world : player.getWorld(), number(words[2]), number(words[3]), number(words[4]),
                        words.length > 6 ? (float) number(words[5]) : player.getLocation().getYaw(),
                        words.length > 6 ? (float) number(words[6]) : player.getLocation().getPitch()));
            }
            case "as" -> server.dispatchCommand(player(words[1]), String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
            case "perm" -> player(words[1]).setPermission(words[2], Boolean.parseBoolean(words[3]));
            case "lp" -> luckPerms().set(player(words[1]).getUniqueId(), words[2], Boolean.parseBoolean(words[3]));
            case "ping" -> player(words[1]).setPing(integer(words[2]));
            case "setblock" -> server.setBlock(world, integer(words[1]), integer(words[2]), integer(words[3]), material(words[4]));
            case "fill" -> server.fill(world, integer(words[1]), integer(words[2]), integer(words[3]),
                    integer(words[4]), integer(words[5]), integer(words[6]), material(words[7]));
            case "break" -> server.breakBlock(player(words[1]), integer(words[2]), integer(words[3]), integer(words[4]));
            case "place" -> server.placeBlock(player(words[1]), integer(words[2]), integer(words[3]), integer(words[4]), material(words[5]));
            case "explode" -> server.explode(world, number(words[1]), number(words[2]), number(words[3]), number(words[4]));
            case "spawn" -> {
                boolean invisible = words.length > 5 && words[5].equalsIgnoreCase("invisible");
                Entity entity = server.spawn(world, EntityType.valueOf(words[1].toUpperCase(Locale.ROOT)),
                        number(words[2]), number(words[3]), number(words[4]), invisible);
                StandInServer.print("Spawned " + (invisible ? "invisible " : "") + describe(entity) + " with entity id " + entity.getEntityId());
            }
            case "sound" -> server.playEntitySound(entity(integer(words[1])));
            case "particle" -> server.particle(world, number(words[1]), number(words[2]), number(words[3]));
            case "view" -> {
                Player player = player(words[1]);
                String block = player.getClient().blockAt(integer(words[2]), integer(words[3]), integer(words[4]));
                StandInServer.print(player.getName() + " sees " + (block == null ? "nothing (chunk not sent)" : block)
                        + " at " + words[2] + " " + words[3] + " " + words[4]);
            }
            case "light" -> {
                Player player = player(words[1]);
                String light = player.getClient().lightAt(integer(words[2]), integer(words[3]), integer(words[4]));
                StandInServer.print(player.getName() + " holds " + (light == null ? "no light" : light)
                        + " at " + words[2] + " " + words[3] + " " + words[4]);
            }
            case "tab" -> {
                boolean asPlayer = words.length > 2 && words[1].equalsIgnoreCase("as");
                String[] parts = untrimmed.split("\\s+", asPlayer ? 4 : 2);
                CommandSender sender = asPlayer ? player(words[2]) : server.getConsoleSender();
                List<String> completions = server.tabComplete(sender, parts.length == (asPlayer ? 4 : 2) ? parts[parts.length - 1] : "");
                StandInServer.print("Completions for " + sender.getName() + ": "
                        + (completions.isEmpty() ? "none" : String.join(" ", completions)));
            }
            case "seen" -> {
                Player player = player(words[1]);
                StringJoiner seen = new StringJoiner(", ");
                for (int id : player.getClient().seenEntities()) {
                    Entity entity = findEntity(id);
                    seen.add(entity == null ? "entity " + id : describe(entity) + " " + id + " at "
                            + entity.getX() + " " + entity.getY() + " " + entity.getZ());
                }
                StandInServer.print(player.getName() + " sees entities: " + (seen.length() == 0 ? "none" : seen));
            }
            case "heard" -> {
                Player player = player(words[1]);
                StandInServer.print(player.getName() + " received " + player.getClient().heard().size() + " sounds and particles");
                player.getClient().heard().forEach(heard -> StandInServer.print("  " + heard));
            }
            case "papi" -> StandInServer.print(server.getPluginManager().getPlugin("PlaceholderAPI") == null
                    ? "PlaceholderAPI is not installed" : PlaceholderAPI.setPlaceholders(player(words[1]),
                    line.substring(line.indexOf(words[1], line.indexOf(' ')) + words[1].length()).trim()));
            // Only a line whose first word matches none of the verbs above reaches the command
            // dispatcher, as every line would on Paper's console.
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
        return 0;
    }

    private LuckPermsStandIn luckPerms() {
        LuckPermsStandIn luckPerms = (LuckPermsStandIn) server.getPluginManager().getPlugin("LuckPerms");
        if (luckPerms == null) {
            throw new IllegalStateException("LuckPerms is not installed");
        }
        return luckPerms;
    }

    private static String describe(Entity entity) {
        return entity.getType().name().toLowerCase(Locale.ROOT);
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name + " is online");
        }
        return player;
    }

    private Entity findEntity(int id) {
        for (World world : server.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getEntityId() == id) {
                    return entity;
                }
            }
        }
        return null;
    }

    private Entity entity(int id) {
        Entity entity = findEntity(id);
        if (entity == null) {
            throw new IllegalArgumentException("no entity with id " + id);
        }
        return entity;
    }

    private static Material material(String name) {
        return Material.valueOf(name.toUpperCase(Locale.ROOT));
    }

    private static double number(String text) {
        return Double.parseDouble(text);
    }

    private static int integer(String text) {
        return Integer.parseInt(text);
    }
}
