// Stand-in for PacketEvents' block type: a registry name with its global state id.
package com.github.retrooper.packetevents.protocol.world.states.type;

public final class StateType {
    private final String name;
    private final boolean air;
    private final int globalId;

    StateType(String name, boolean air, int globalId) {
        this.name = name;
        this.air = air;
        this.globalId = globalId;
    }

    public String getName() {
        return name;
    }

    public boolean isAir() {
        return air;
    }

    int globalId() {
        return globalId;
    }
}
