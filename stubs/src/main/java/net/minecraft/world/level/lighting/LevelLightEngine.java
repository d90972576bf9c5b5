// Stand-in for the server's internal light engine; the stand-in computes no light, the packet takes plain values.
package net.minecraft.world.level.lighting;

public final class LevelLightEngine {
}
