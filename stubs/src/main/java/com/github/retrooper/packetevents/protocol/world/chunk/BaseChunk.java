// Stand-in for PacketEvents' chunk section: 16x16x16 global block state ids.
package com.github.retrooper.packetevents.protocol.world.chunk;

public interface BaseChunk {
    int getBlockId(int x, int y, int z);

    void set(int x, int y, int z, int globalId);

    boolean isEmpty();
}
