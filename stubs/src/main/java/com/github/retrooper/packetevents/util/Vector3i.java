// Stand-in for PacketEvents' integer vector.
package com.github.retrooper.packetevents.util;

/**
 * Unlike PacketEvents, equal coordinates aren't equal here.
 */
public final class Vector3i {
    private final int x;
    private final int y;
    private final int z;

    public Vector3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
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
}
