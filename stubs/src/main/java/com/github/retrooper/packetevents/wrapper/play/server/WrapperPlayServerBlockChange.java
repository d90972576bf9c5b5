// Stand-in for PacketEvents' block change packet.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerBlockChange extends PacketWrapper<WrapperPlayServerBlockChange> {
    private Vector3i blockPosition;
    private int blockId;

    /**
     * Unlike PacketEvents, which decodes the packet from the event's byte buffer, this stub copies
     * the fields of the wrapper the event already holds.
     */
    public WrapperPlayServerBlockChange(PacketSendEvent event) {
        super(event);
        copy(source());
    }

    public WrapperPlayServerBlockChange(Vector3i blockPosition, int blockId) {
        super(PacketType.Play.Server.BLOCK_CHANGE);
        this.blockPosition = blockPosition;
        this.blockId = blockId;
    }

    @Override
    public void copy(WrapperPlayServerBlockChange wrapper) {
        this.blockPosition = wrapper.blockPosition;
        this.blockId = wrapper.blockId;
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public int getBlockId() {
        return blockId;
    }

    public WrappedBlockState getBlockState() {
        return WrappedBlockState.getByGlobalId(blockId);
    }

    public void setBlockState(WrappedBlockState blockState) {
        this.blockId = blockState.getGlobalId();
    }
}
