// Stand-in for Bukkit's Chunk: a handle on one column of a stand-in world.
package org.bukkit;

public final class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    /** X in the low 32 bits, Z in the high 32 bits. */
    public static long getChunkKey(int x, int z) {
        return (x & 0xffffffffL) | ((z & 0xffffffffL) << 32);
    }

    public long getChunkKey() {
        return getChunkKey(x, z);
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public boolean isLoaded() {
        return world.isChunkLoaded(x, z);
    }

    /** A copy of the column's blocks as they are now; the flags (height map, biomes) are not kept. */
    public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTemp) {
        return new ChunkSnapshot(world.getMinHeight(), world.copyColumn(x, z));
    }
}
