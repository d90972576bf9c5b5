// Stand-in for Bukkit's ChunkSnapshot: a frozen copy of a column's blocks, readable from any thread.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public final class ChunkSnapshot {
    private final int minHeight;
    private final Material[][] sections;

    ChunkSnapshot(int minHeight, Material[][] sections) {
        this.minHeight = minHeight;
        this.sections = sections;
    }

    /** x and z are 0 to 15, y is a world height. */
    public Material getBlockType(int x, int y, int z) {
        int relY = y - minHeight;
        return sections[relY >> 4][World.sectionIndex(x, relY & 15, z)];
    }

    public BlockData getBlockData(int x, int y, int z) {
        return getBlockType(x, y, z).createBlockData();
    }

    public boolean isSectionEmpty(int section) {
        for (Material material : sections[section]) {
            if (!material.isAir()) {
                return false;
            }
        }
        return true;
    }
}
