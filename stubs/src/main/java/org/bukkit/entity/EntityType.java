// Stand-in for Bukkit's EntityType: only the types the plugin's config and tests use, with their sizes.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(0.6, 1.8, 1.62, true),
    ZOMBIE(0.6, 1.95, 1.74, true),
    ITEM_FRAME(0.5, 0.5, 0.0, false),
    TNT(0.98, 0.98, 0.15, false);

    private final double width;
    private final double height;
    private final double eyeHeight;
    private final boolean alive;

    EntityType(double width, double height, double eyeHeight, boolean alive) {
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.alive = alive;
    }

    public double width() {
        return width;
    }

    public double height() {
        return height;
    }

    public double eyeHeight() {
        return eyeHeight;
    }

    public boolean isAlive() {
        return alive;
    }
}
