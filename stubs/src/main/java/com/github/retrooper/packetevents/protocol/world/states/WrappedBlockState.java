// Stand-in for PacketEvents' block state: each block type has one state, whose global id is the type's.
package com.github.retrooper.packetevents.protocol.world.states;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.world.states.type.StateType;
import com.github.retrooper.packetevents.protocol.world.states.type.StateTypes;

public final class WrappedBlockState {
    private final StateType type;

    private WrappedBlockState(StateType type) {
        this.type = type;
    }

    /** Null for an id the registry does not hold. */
    public static WrappedBlockState getByGlobalId(int globalId) {
        StateType type = StateTypes.byGlobalId(globalId);
        return type == null ? null : new WrappedBlockState(type);
    }

    public static WrappedBlockState getDefaultState(StateType type) {
        return new WrappedBlockState(type);
    }

    public static WrappedBlockState getDefaultState(ClientVersion version, StateType type) {
        return getDefaultState(type);
    }

    public StateType getType() {
        return type;
    }

    public int getGlobalId() {
        return StateTypes.globalIdOf(type);
    }
}
