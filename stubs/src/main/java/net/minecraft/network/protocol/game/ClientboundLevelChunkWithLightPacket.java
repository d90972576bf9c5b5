// Stand-in for the server's internal chunk-with-light packet: it names the chunk to send.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public final class ClientboundLevelChunkWithLightPacket {
    private final LevelChunk chunk;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine, BitSet skyLight, BitSet blockLight) {
        this.chunk = chunk;
    }

    public LevelChunk chunk() {
        return chunk;
    }
}
