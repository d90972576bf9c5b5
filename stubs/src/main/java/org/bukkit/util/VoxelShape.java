// Stand-in for Bukkit's collision shape: the boxes a block collides with, relative to the block's corner.
package org.bukkit.util;

import java.util.List;

public final class VoxelShape {
    private final List<BoundingBox> boxes;

    public VoxelShape(List<BoundingBox> boxes) {
        this.boxes = boxes;
    }

    public boolean overlaps(BoundingBox other) {
        for (BoundingBox box : boxes) {
            if (box.overlaps(other)) {
                return true;
            }
        }
        return false;
    }
}
