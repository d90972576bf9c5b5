// Stand-in for Bukkit's World: flat generated terrain kept in memory, loaded chunks, entities and a block ray trace.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    public enum Environment {
        NORMAL, NETHER, THE_END
    }

    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final int minHeight;
    private final int maxHeight;
    private final Map<Long, Material[][]> columns = new ConcurrentHashMap<>();
    private final Set<Long> loaded = ConcurrentHashMap.newKeySet();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final ServerLevel handle = new ServerLevel(this);

    public World(String name, Environment environment, int minHeight, int maxHeight) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.environment = environment;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public ServerLevel getHandle() {
        return handle;
    }

    /** Index of a block inside a 16x16x16 section, the same layout as the chunk packets use. */
    public static int sectionIndex(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    /** The default terrain: overworld bedrock, deepslate below Y 0, stone to 59, dirt, grass at 63; nether bedrock and netherrack. */
    private Material generated(int y) {
        if (y == minHeight) {
            return Material.BEDROCK;
        }
        if (environment == Environment.NETHER) {
            return y < 64 ? Material.NETHERRACK : Material.AIR;
        }
        if (environment == Environment.THE_END) {
            return y < 48 ? Material.END_STONE : Material.AIR;
        }
        if (y < 0) {
            return Material.DEEPSLATE;
        }
        if (y <= 59) {
            return Material.STONE;
        }
        if (y < 63) {
            return Material.DIRT;
        }
        return y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    private Material[][] column(int chunkX, int chunkZ) {
        return columns.computeIfAbsent(Chunk.getChunkKey(chunkX, chunkZ), key -> {
            Material[][] sections = new Material[(maxHeight - minHeight) >> 4][4096];
            for (int section = 0; section < sections.length; section++) {
                for (int localY = 0; localY < 16; localY++) {
                    Material type = generated(minHeight + (section << 4) + localY);
                    for (int index = localY << 8; index < (localY + 1) << 8; index++) {
                        sections[section][index] = type;
                    }
                }
            }
            return sections;
        });
    }

    /** Air outside the build height. */
    public Material getType(int x, int y, int z) {
        // This gives plain AIR above or below the build height, where the server gives VOID_AIR
        // for those positions.
        if (y < minHeight || y >= maxHeight) {
            return Material.AIR;
        }
        int relY = y - minHeight;
        // Reading a block builds its column in memory but leaves the chunk unloaded and fires no
        // ChunkLoadEvent, whereas Bukkit loads the chunk to read it.
        return column(x >> 4, z >> 4)[relY >> 4][sectionIndex(x & 15, relY & 15, z & 15)];
    }

    public void setType(int x, int y, int z, Material type) {
        if (y < minHeight || y >= maxHeight) {
            throw new IllegalArgumentException("Y " + y + " is outside " + name);
        }
        int relY = y - minHeight;
        column(x >> 4, z >> 4)[relY >> 4][sectionIndex(x & 15, relY & 15, z & 15)] = type;
    }

    /** A copy of the column's sections, lowest first. */
    public Material[][] copyColumn(int chunkX, int chunkZ) {
        Material[][] sections = column(chunkX, chunkZ);
        Material[][] copy = new Material[sections.length][];
        for (int section = 0; section < sections.length; section++) {
            copy[section] = sections[section].clone();
        }
        return copy;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return loaded.contains(Chunk.getChunkKey(chunkX, chunkZ));
    }

    /** Loads the chunk first when it is not loaded, firing ChunkLoadEvent. */
    public Chunk getChunkAt(int chunkX, int chunkZ) {
        Chunk chunk = new Chunk(this, chunkX, chunkZ);
        if (loaded.add(chunk.getChunkKey())) {
            Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(chunk));
        }
        return chunk;
    }

    /**
     * Nothing is returned, where Bukkit's unloadChunk returns whether the chunk was unloaded.
     */
    public void unloadChunk(int chunkX, int chunkZ) {
        if (loaded.remove(Chunk.getChunkKey(chunkX, chunkZ))) {
            Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(new Chunk(this, chunkX, chunkZ)));
        }
    }

    public Chunk[] getLoadedChunks() {
        List<Chunk> chunks = new ArrayList<>();
        for (long key : loaded) {
            chunks.add(new Chunk(this, (int) key, (int) (key >> 32)));
        }
        return chunks.toArray(new Chunk[0]);
    }

    public List<Entity> getEntities() {
        return List.copyOf(entities);
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Walks the cells the ray crosses and returns the first that is not air, with the point where
     * the ray enters it; null when none is met within the distance. Passable blocks are hit unless
     * ignorePassableBlocks is set; the stand-in world holds no fluids.
     */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        Vector unit = direction.clone().normalize();
        double[] origin = {start.getX(), start.getY(), start.getZ()};
        double[] step = {unit.getX(), unit.getY(), unit.getZ()};
        int[] cell = {start.getBlockX(), start.getBlockY(), start.getBlockZ()};
        int[] sign = new int[3];
        double[] next = new double[3];
        double[] delta = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            sign[axis] = step[axis] > 0 ? 1 : step[axis] < 0 ? -1 : 0;
            delta[axis] = sign[axis] == 0 ? Double.MAX_VALUE : Math.abs(1.0 / step[axis]);
            double boundary = sign[axis] > 0 ? cell[axis] + 1 - origin[axis] : origin[axis] - cell[axis];
            next[axis] = sign[axis] == 0 ? Double.MAX_VALUE : boundary * delta[axis];
        }
        double travelled = 0;
        while (travelled <= maxDistance) {
            Material type = getType(cell[0], cell[1], cell[2]);
            // Any non-air cell counts as a whole cube here, while the server tests each block's
            // own shape. A ray passing beside a torch inside its cell therefore misses on the
            // server but hits in this stub.
            if (!type.isAir() && (type.isSolid() || !ignorePassableBlocks)) {
                Vector hit = new Vector(origin[0], origin[1], origin[2]).add(unit.clone().multiply(travelled));
                return new RayTraceResult(hit, getBlockAt(cell[0], cell[1], cell[2]));
            }
            int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            travelled = next[axis];
            next[axis] += delta[axis];
            cell[axis] += sign[axis];
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
