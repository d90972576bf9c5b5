// Stand-in for PacketEvents' multi-block change packet: block changes within one chunk section.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerMultiBlockChange extends PacketWrapper<WrapperPlayServerMultiBlockChange> {
    /**
     * Carries only the block list; PacketEvents' packet also holds the section position and a
     * trust-edges flag.
     */
    private EncodedBlock[] blocks;

    public WrapperPlayServerMultiBlockChange(PacketSendEvent event) {
        super(event);
        copy(source());
    }

    public WrapperPlayServerMultiBlockChange(EncodedBlock[] blocks) {
        super(PacketType.Play.Server.MULTI_BLOCK_CHANGE);
        this.blocks = blocks;
    }

    @Override
    public void copy(WrapperPlayServerMultiBlockChange wrapper) {
        this.blocks = new EncodedBlock[wrapper.blocks.length];
        for (int index = 0; index < blocks.length; index++) {
            EncodedBlock block = wrapper.blocks[index];
            blocks[index] = new EncodedBlock(block.blockId, block.x, block.y, block.z);
        }
    }

    public EncodedBlock[] getBlocks() {
        return blocks;
    }

    public void setBlocks(EncodedBlock[] blocks) {
        this.blocks = blocks;
    }

    /** One changed block, at world coordinates. */
    public static final class EncodedBlock {
        private int blockId;
        private final int x;
        private final int y;
        private final int z;

        public EncodedBlock(int blockId, int x, int y, int z) {
            this.blockId = blockId;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public int getBlockId() {
            return blockId;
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

        public void setBlockState(WrappedBlockState blockState) {
            this.blockId = blockState.getGlobalId();
        }
    }
}
