// Stand-in for the server's internal world, as PlayerChunkResender reflects on it.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.bukkit.World;

public final class ServerLevel {
    private final World world;
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public ServerLevel(World world) {
        this.world = world;
    }

    /** Null when the chunk is not loaded; never loads it. */
    public LevelChunk getChunkIfLoaded(int chunkX, int chunkZ) {
        return world.isChunkLoaded(chunkX, chunkZ) ? new LevelChunk(world, chunkX, chunkZ) : null;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }
}
