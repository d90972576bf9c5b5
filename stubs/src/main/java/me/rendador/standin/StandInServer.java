// The stand-in Paper server: loads a plugin jar by its plugin.yml, keeps worlds, players and chunks, and ticks
// 20 times a second (or as a test drives it). Nothing here is Paper's code; it does what the plugin asks of Paper.
package me.rendador.standin;

import com.github.retrooper.packetevents.protocol.sound.Sound;
import com.github.retrooper.packetevents.protocol.sound.SoundCategory;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntitySoundEffect;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange.EncodedBlock;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerParticle;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateLight;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescription;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {
    public static final int VIEW_DISTANCE = 4;

    private final File directory;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final List<Plugin> loadOrder = new ArrayList<>();
    private final ConsoleSender console = new ConsoleSender();
    /** Blocks changed since the last broadcast, per world, in the order they changed. */
    private final Map<World, Set<BlockPosition>> changedBlocks = new LinkedHashMap<>();

    private record BlockPosition(int x, int y, int z) {
    }

    /** A server whose data folders live under the directory; LuckPerms and PlaceholderAPI stand-ins are added when asked. */
    public StandInServer(File directory, boolean luckPerms, boolean placeholderApi) {
        this.directory = directory;
        Bukkit.setServer(this);
        worlds.put("world", new World("world", World.Environment.NORMAL, -64, 320));
        worlds.put("world_nether", new World("world_nether", World.Environment.NETHER, 0, 256));
        worlds.put("world_the_end", new World("world_the_end", World.Environment.THE_END, 0, 256));
        if (luckPerms) {
            addPlugin(new LuckPermsStandIn(this));
        }
        if (placeholderApi) {
            addPlugin(new PlaceholderApiStandIn(this));
        }
    }

    /** Adds a plugin the server itself provides, enabled from the start. */
    public void addPlugin(Plugin plugin) {
        pluginManager.addPlugin(plugin, null);
        loadOrder.add(plugin);
    }

    /** Prints one line of output, whole, whatever thread calls. */
    public static void print(String line) {
        synchronized (System.out) {
            System.out.println(line);
        }
    }

    /** Sends every log record to standard output as "[LEVEL] [logger] message", with its stack trace. */
    public static void installLogFormat() {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        ConsoleHandler handler = new ConsoleHandler() {
            @Override
            public synchronized void publish(LogRecord record) {
                if (isLoggable(record)) {
                    print(getFormatter().format(record).stripTrailing());
                }
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                StringBuilder line = new StringBuilder("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + formatMessage(record));
                for (Throwable failure = record.getThrown(); failure != null; failure = failure.getCause()) {
                    line.append(System.lineSeparator()).append("  ").append(failure);
                }
                return line.toString();
            }
        });
        root.addHandler(handler);
    }

    /**
     * Loads a plugin from its jar (or classes folder): reads plugin.yml, loads the main class in a class
     * loader of its own, and runs onLoad.
     */
    public JavaPlugin loadPlugin(File file) throws IOException, ReflectiveOperationException {
        URL[] urls = {file.toURI().toURL()};
        URLClassLoader resources = new URLClassLoader(urls, null);
        YamlConfiguration yaml;
        try (InputStream input = resources.getResourceAsStream("plugin.yml")) {
            if (input == null) {
                throw new IOException(file + " holds no plugin.yml");
            }
            yaml = YamlConfiguration.loadConfiguration(new InputStreamReader(input, StandardCharsets.UTF_8));
        }
        Map<String, String> commands = new LinkedHashMap<>();
        ConfigurationSection commandSection = yaml.getConfigurationSection("commands");
        if (commandSection != null) {
            for (String name : commandSection.getKeys(false)) {
                commands.put(name, commandSection.getString(name + ".permission"));
            }
        }
        Map<String, String> permissions = new LinkedHashMap<>();
        ConfigurationSection permissionSection = yaml.getConfigurationSection("permissions");
        if (permissionSection != null) {
            for (String node : permissionSection.getKeys(false)) {
                permissions.put(node, permissionSection.getString(node + ".default", "op"));
            }
        }
        PluginDescription description = new PluginDescription(yaml.getString("name"), yaml.getString("version"),
                yaml.getString("main"), commands, permissions);
        ClassLoader loader = new URLClassLoader(urls, StandInServer.class.getClassLoader());
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.main(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(new File(directory, "plugins"), description.name()), resources);
        pluginManager.addPlugin(plugin, description);
        loadOrder.add(plugin);
        plugin.getLogger().info("Loading " + description.name() + " v" + description.version());
        plugin.onLoad();
        return plugin;
    }

    /** Enables every loaded plugin in load order; the stand-in plugins were added first. */
    public void enablePlugins() {
        for (Plugin plugin : loadOrder) {
            pluginManager.enablePlugin(plugin);
        }
    }

    /** Disables the plugins, last loaded first, and stops the scheduler. */
    public void stop() {
        for (int index = loadOrder.size() - 1; index >= 0; index--) {
            pluginManager.disablePlugin(loadOrder.get(index));
        }
        scheduler.shutdown();
    }

    /**
     * One server tick: due tasks first, then the block changes broadcast to the players holding their
     * chunks, then chunks loaded, sent and unloaded around the players, as Paper does it; so a task a
     * join or a block change scheduled runs before the player's first chunks or the change go out.
     */
    public void tick() {
        scheduler.tick();
        broadcastBlockChanges();
        updateChunks();
    }

    /** Ticks until the condition holds, at most maxTicks times; true when it held. */
    public boolean tickUntil(BooleanSupplier condition, int maxTicks) {
        for (int tick = 0; tick < maxTicks; tick++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            tick();
            Thread.onSpinWait();
            try {
                Thread.sleep(2);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** The player joins; PlayerJoinEvent fires now and the next tick sends the chunks around them. */
    public Player join(String name, World world, double x, double y, double z, float yaw, float pitch) {
        Player player = new Player(name, new Location(world, x, y, z, yaw, pitch), VIEW_DISTANCE);
        world.addEntity(player);
        players.put(player.getUniqueId(), player);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        player.getWorld().removeEntity(player);
        player.setOnline(false);
        print(player.getName() + " left the game");
    }

    /**
     * Moves the player. After a world change the client starts from nothing, the old world's players
     * lose sight of him, and PlayerChangedWorldEvent fires. The next tick sends the chunks.
     */
    public void teleport(Player player, Location to) {
        World from = player.getWorld();
        player.setLocation(to);
        if (from != to.getWorld()) {
            player.getClient().forgetAll();
            from.getPlayers().forEach(other -> other.getClient().forgetEntity(player.getEntityId()));
            pluginManager.callEvent(new PlayerChangedWorldEvent(player));
        }
    }

    private void updateChunks() {
        Map<World, Set<Long>> needed = new LinkedHashMap<>();
        for (World world : worlds.values()) {
            needed.put(world, new HashSet<>());
        }
        for (Player player : players.values()) {
            World world = player.getWorld();
            int centerX = player.getLocation().getBlockX() >> 4;
            int centerZ = player.getLocation().getBlockZ() >> 4;
            int radius = player.getViewDistance();
            List<long[]> missing = new ArrayList<>();
            Set<Long> inRange = new HashSet<>();
            for (int chunkX = centerX - radius; chunkX <= centerX + radius; chunkX++) {
                for (int chunkZ = centerZ - radius; chunkZ <= centerZ + radius; chunkZ++) {
                    inRange.add(Chunk.getChunkKey(chunkX, chunkZ));
                    if (!player.getClient().holdsChunk(chunkX, chunkZ)) {
                        missing.add(new long[] {chunkX, chunkZ});
                    }
                }
            }
            needed.get(world).addAll(inRange);
            for (long key : player.getClient().heldChunks()) {
                if (!inRange.contains(key)) {
                    player.getClient().forgetChunk((int) key, (int) (key >> 32));
                }
            }
            missing.sort(Comparator.comparingLong(chunk -> Math.max(Math.abs(chunk[0] - centerX), Math.abs(chunk[1] - centerZ))));
            for (long[] chunk : missing) {
                int chunkX = (int) chunk[0];
                int chunkZ = (int) chunk[1];
                world.getChunkAt(chunkX, chunkZ);
                player.getClient().sendChunk(world, chunkX, chunkZ);
                for (Entity entity : world.getEntities()) {
                    if (entity != player && entity.getLocation().getBlockX() >> 4 == chunkX
                            && entity.getLocation().getBlockZ() >> 4 == chunkZ) {
                        player.sendSpawn(entity);
                    }
                }
            }
        }
        for (Map.Entry<World, Set<Long>> entry : needed.entrySet()) {
            for (Chunk chunk : entry.getKey().getLoadedChunks()) {
                if (!entry.getValue().contains(chunk.getChunkKey())) {
                    entry.getKey().unloadChunk(chunk.getX(), chunk.getZ());
                }
            }
        }
    }

    /** Changes one block without events; the tick's broadcast tells the clients that hold it. */
    public void setBlock(World world, int x, int y, int z, Material type) {
        world.setType(x, y, z, type);
        changed(world, List.of(world.getBlockAt(x, y, z)));
    }

    private void changed(World world, List<Block> blocks) {
        Set<BlockPosition> positions = changedBlocks.computeIfAbsent(world, unused -> new LinkedHashSet<>());
        for (Block block : blocks) {
            positions.add(new BlockPosition(block.getX(), block.getY(), block.getZ()));
        }
    }

    /**
     * Sends each player the blocks changed in the chunks his client holds, as they are now: one block
     * change where a chunk section has one, one multi-block change where it has several, then a light
     * update for each chunk.
     */
    private void broadcastBlockChanges() {
        for (Map.Entry<World, Set<BlockPosition>> entry : changedBlocks.entrySet()) {
            World world = entry.getKey();
            for (Player player : world.getPlayers()) {
                Map<List<Integer>, List<EncodedBlock>> bySection = new LinkedHashMap<>();
                for (BlockPosition at : entry.getValue()) {
                    if (player.getClient().holdsChunk(at.x() >> 4, at.z() >> 4)) {
                        bySection.computeIfAbsent(List.of(at.x() >> 4, at.y() >> 4, at.z() >> 4), unused -> new ArrayList<>())
                                .add(new EncodedBlock(ClientView.stateId(world.getType(at.x(), at.y(), at.z())), at.x(), at.y(), at.z()));
                    }
                }
                Set<Long> lightChunks = new LinkedHashSet<>();
                for (Map.Entry<List<Integer>, List<EncodedBlock>> section : bySection.entrySet()) {
                    List<EncodedBlock> blocks = section.getValue();
                    EncodedBlock first = blocks.get(0);
                    player.getClient().send(blocks.size() == 1
                            ? new WrapperPlayServerBlockChange(new Vector3i(first.getX(), first.getY(), first.getZ()), first.getBlockId())
                            : new WrapperPlayServerMultiBlockChange(blocks.toArray(new EncodedBlock[0])));
                    lightChunks.add(Chunk.getChunkKey(section.getKey().get(0), section.getKey().get(2)));
                }
                for (long key : lightChunks) {
                    player.getClient().send(new WrapperPlayServerUpdateLight((int) key, (int) (key >> 32),
                            ClientView.plainLight((world.getMaxHeight() - world.getMinHeight()) >> 4)));
                }
            }
        }
        changedBlocks.clear();
    }

    /** Fills a box without events; the tick's broadcast tells the clients. */
    public void fill(World world, int x1, int y1, int z1, int x2, int y2, int z2, Material type) {
        List<Block> changed = new ArrayList<>();
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    world.setType(x, y, z, type);
                    changed.add(world.getBlockAt(x, y, z));
                }
            }
        }
        changed(world, changed);
    }

    /** The player breaks a block: BlockBreakEvent first, the block goes only if no listener cancelled it. */
    public boolean breakBlock(Player player, int x, int y, int z) {
        Block block = player.getWorld().getBlockAt(x, y, z);
        BlockBreakEvent event = new BlockBreakEvent(block);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        setBlock(player.getWorld(), x, y, z, Material.AIR);
        return true;
    }

    /**
     * The player places a block: it is set, then BlockPlaceEvent fires, and a cancelled placement is
     * undone. The placer gets his own block update at once, the others in the tick's broadcast.
     */
    public boolean placeBlock(Player player, int x, int y, int z, Material type) {
        World world = player.getWorld();
        Material previous = world.getType(x, y, z);
        world.setType(x, y, z, type);
        BlockPlaceEvent event = new BlockPlaceEvent(world.getBlockAt(x, y, z), player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            world.setType(x, y, z, previous);
            return false;
        }
        if (player.getClient().holdsChunk(x >> 4, z >> 4)) {
            player.getClient().send(new WrapperPlayServerBlockChange(new Vector3i(x, y, z), ClientView.stateId(type)));
        }
        changed(world, List.of(world.getBlockAt(x, y, z)));
        return true;
    }

    /** A TNT explosion: every non-air block but bedrock within the radius, as EntityExplodeEvent leaves the list. */
    public boolean explode(World world, double x, double y, double z, double radius) {
        Location center = new Location(world, x, y, z);
        List<Block> blocks = new ArrayList<>();
        int reach = (int) Math.ceil(radius);
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    Block block = world.getBlockAt(center.getBlockX() + dx, center.getBlockY() + dy, center.getBlockZ() + dz);
                    Material type = block.getType();
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && !type.isAir() && type != Material.BEDROCK
                            && block.getY() >= world.getMinHeight() && block.getY() < world.getMaxHeight()) {
                        blocks.add(block);
                    }
                }
            }
        }
        EntityExplodeEvent event = new EntityExplodeEvent(new Entity(EntityType.TNT, UUID.randomUUID(), center), blocks);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        for (Block block : event.blockList()) {
            block.setType(Material.AIR);
        }
        changed(world, event.blockList());
        return true;
    }

    /** Adds an entity, invisible or not, and sends its spawn to the clients holding its chunk. */
    public Entity spawn(World world, EntityType type, double x, double y, double z, boolean invisible) {
        Location location = new Location(world, x, y, z);
        UUID id = UUID.randomUUID();
        Entity entity = type.isAlive() ? new LivingEntity(type, id, location) : new Entity(type, id, location);
        entity.setInvisible(invisible);
        world.addEntity(entity);
        for (Player player : world.getPlayers()) {
            if (player.getClient().holdsChunk(location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
                player.sendSpawn(entity);
            }
        }
        return entity;
    }

    /** The entity's ambient sound, sent as an entity sound to the players within 32 blocks that hold its chunk. */
    public void playEntitySound(Entity entity) {
        for (Player player : entity.getWorld().getPlayers()) {
            if (player.getLocation().distanceSquared(entity.getLocation()) <= 32 * 32
                    && player.getClient().holdsChunk(entity.getLocation().getBlockX() >> 4, entity.getLocation().getBlockZ() >> 4)) {
                player.getClient().send(new WrapperPlayServerEntitySoundEffect(
                        new Sound("entity." + entity.getType().name().toLowerCase(java.util.Locale.ROOT) + ".ambient"),
                        SoundCategory.HOSTILE, entity.getEntityId(), 1f, 1f));
            }
        }
    }

    /** A particle at the position, sent to the players that hold its chunk. */
    public void particle(World world, double x, double y, double z) {
        for (Player player : world.getPlayers()) {
            if (player.getClient().holdsChunk((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4)) {
                player.getClient().send(new WrapperPlayServerParticle("flame", new Vector3d(x, y, z)));
            }
        }
    }

    /** Runs a command line for the sender; false when no plugin declares the command. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = pluginManager.getCommand(words[0].toLowerCase(java.util.Locale.ROOT));
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        return command.execute(sender, words[0], args);
    }

    /**
     * The completions of a partial command line, as the server asks on Tab: the words after the
     * command are its arguments, the last one (empty after a trailing space) being completed.
     */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = words.length < 2 ? null : pluginManager.getCommand(words[0].toLowerCase(java.util.Locale.ROOT));
        if (command == null) {
            return List.of();
        }
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.21.4)";
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    /** Exact name first, then the one online name that starts with it, ignoring case, as Bukkit does. */
    @Override
    public Player getPlayer(String name) {
        Player found = null;
        for (Player player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
            if (player.getName().toLowerCase(java.util.Locale.ROOT).startsWith(name.toLowerCase(java.util.Locale.ROOT))) {
                found = player;
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public World getWorld(UUID id) {
        for (World world : worlds.values()) {
            if (world.getUID().equals(id)) {
                return world;
            }
        }
        return null;
    }

    @Override
    public ConsoleSender getConsoleSender() {
        return console;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        throw new UnsupportedOperationException("the stand-in server is not Folia");
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        throw new UnsupportedOperationException("the stand-in server is not Folia");
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        throw new UnsupportedOperationException("the stand-in server is not Folia");
    }

    /** The console: every permission, and its messages printed and kept. */
    public static final class ConsoleSender implements CommandSender {
        private final List<String> messages = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            String text = PlainTextComponentSerializer.plainText().serialize(message);
            messages.add(text);
            print("[CONSOLE] " + text);
        }

        public List<String> messages() {
            return List.copyOf(messages);
        }
    }

    /**
     * Starts the server with the plugin jars named, reads console lines from standard input, and stops
     * at its end. --without-luckperms and --without-placeholderapi leave out those plugins.
     */
    public static void main(String[] args) throws Exception {
        installLogFormat();
        List<String> options = List.of(args);
        StandInServer server = new StandInServer(new File("."), !options.contains("--without-luckperms"),
                !options.contains("--without-placeholderapi"));
        for (String jar : options) {
            if (!jar.startsWith("--")) {
                server.loadPlugin(new File(jar));
            }
        }
        server.enablePlugins();
        new Console(server).run(System.in);
        server.stop();
        System.exit(0);
    }
}
