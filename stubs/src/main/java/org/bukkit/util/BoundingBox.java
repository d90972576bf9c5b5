// Stand-in for Bukkit's axis-aligned bounding box.
package org.bukkit.util;

public final class BoundingBox {
    private final double minX;
    private final double minY;
    private final double minZ;
    private final double maxX;
    private final double maxY;
    private final double maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    /** Grows every side by the amount; a negative amount shrinks, collapsing to the centre at most. */
    public BoundingBox expand(double amount) {
        double centerX = (minX + maxX) / 2;
        double centerY = (minY + maxY) / 2;
        double centerZ = (minZ + maxZ) / 2;
        return new BoundingBox(
                Math.min(minX - amount, centerX), Math.min(minY - amount, centerY), Math.min(minZ - amount, centerZ),
                Math.max(maxX + amount, centerX), Math.max(maxY + amount, centerY), Math.max(maxZ + amount, centerZ));
    }

    /** The box is never changed in place, so its copy is itself. */
    @Override
    public BoundingBox clone() {
        return this;
    }

    /** A new box moved by the amounts. */
    public BoundingBox shift(double x, double y, double z) {
        return new BoundingBox(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
    }

    public double getVolume() {
        return (maxX - minX) * (maxY - minY) * (maxZ - minZ);
    }

    /** Boxes that only touch do not overlap. */
    public boolean overlaps(BoundingBox other) {
        return minX < other.maxX && maxX > other.minX
                && minY < other.maxY && maxY > other.minY
                && minZ < other.maxZ && maxZ > other.minZ;
    }
}
