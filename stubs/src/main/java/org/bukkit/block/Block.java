// Stand-in for Bukkit's Block: a handle on one position of a stand-in world.
package org.bukkit.block;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public BlockData getBlockData() {
        return getType().createBlockData();
    }

    /** Changes the block in the world only: no event fires and no client is told. */
    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    /** As in Paper, relative to the block's corner: a full cube for solid blocks, nothing for passable ones. */
    public VoxelShape getCollisionShape() {
        if (!getType().isSolid()) {
            return new VoxelShape(List.of());
        }
        return new VoxelShape(List.of(new BoundingBox(0, 0, 0, 1, 1, 1)));
    }
}
