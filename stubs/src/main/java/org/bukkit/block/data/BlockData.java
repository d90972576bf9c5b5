// Stand-in for Bukkit's BlockData: a block's material, with no further properties.
package org.bukkit.block.data;

import org.bukkit.Material;

public final class BlockData {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockData data && data.material == material;
    }

    @Override
    public int hashCode() {
        return material.hashCode();
    }
}
