// Stand-in for PacketEvents' chunk column: its position and its sections, lowest first.
package com.github.retrooper.packetevents.protocol.world.chunk;

public final class Column {
    private final int x;
    private final int z;
    private final boolean fullChunk;
    /**
     * Holds no heightmaps or block entities, unlike PacketEvents' column.
     */
    private final BaseChunk[] chunks;

    public Column(int x, int z, boolean fullChunk, BaseChunk[] chunks) {
        this.x = x;
        this.z = z;
        this.fullChunk = fullChunk;
        this.chunks = chunks;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public boolean isFullChunk() {
        return fullChunk;
    }

    public BaseChunk[] getChunks() {
        return chunks;
    }
}
