// Stand-in for PacketEvents' 1.18+ chunk section: a flat array of global ids, air being id 0.
package com.github.retrooper.packetevents.protocol.world.chunk.impl.v_1_18;

import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;

public final class Chunk_v1_18 implements BaseChunk {
    /**
     * Holds block states only, in a plain array; PacketEvents' section also keeps a biome palette.
     */
    private final int[] states;

    public Chunk_v1_18() {
        this.states = new int[4096];
    }

    public Chunk_v1_18(Chunk_v1_18 other) {
        this.states = other.states.clone();
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    @Override
    public int getBlockId(int x, int y, int z) {
        return states[index(x, y, z)];
    }

    @Override
    public void set(int x, int y, int z, int globalId) {
        states[index(x, y, z)] = globalId;
    }

    @Override
    public boolean isEmpty() {
        for (int state : states) {
            if (state != 0) {
                return false;
            }
        }
        return true;
    }
}
