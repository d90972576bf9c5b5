// Stand-in for the server's internal loaded chunk: which column of which world.
package net.minecraft.world.level.chunk;

import org.bukkit.World;

public record LevelChunk(World world, int x, int z) {
}
