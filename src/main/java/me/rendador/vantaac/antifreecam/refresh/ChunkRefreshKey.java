package me.rendador.vantaac.antifreecam.refresh;

import java.util.UUID;

/**
 * One chunk of one player in one world waiting to be re-sent. The world is part of the key so a
 * refresh queued before a world change is dropped instead of re-sending the wrong chunk.
 */
record ChunkRefreshKey(UUID playerId, UUID worldId, long chunkKey) {

    /** The low 32 bits of the key, as Chunk.getChunkKey packs it. */
    int chunkX() {
        return (int) chunkKey;
    }

    /** The high 32 bits of the key. */
    int chunkZ() {
        return (int) (chunkKey >>> 32);
    }
}
