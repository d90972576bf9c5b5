// Stand-in for PacketEvents' light data: per light section (one below the world, one above) a mask bit and a
// 2048-byte array; the empty masks mark sections sent as all dark.
package com.github.retrooper.packetevents.protocol.world.chunk;

import java.util.BitSet;

public final class LightData implements Cloneable {
    private BitSet skyLightMask = new BitSet();
    private BitSet blockLightMask = new BitSet();
    private BitSet emptySkyLightMask = new BitSet();
    private BitSet emptyBlockLightMask = new BitSet();
    private byte[][] skyLightArray = new byte[0][];
    private byte[][] blockLightArray = new byte[0][];

    public BitSet getSkyLightMask() {
        return skyLightMask;
    }

    public BitSet getBlockLightMask() {
        return blockLightMask;
    }

    public BitSet getEmptySkyLightMask() {
        return emptySkyLightMask;
    }

    public BitSet getEmptyBlockLightMask() {
        return emptyBlockLightMask;
    }

    /** Indexed by light section; null where the mask bit is clear. */
    public byte[][] getSkyLightArray() {
        return skyLightArray;
    }

    public void setSkyLightArray(byte[][] skyLightArray) {
        this.skyLightArray = skyLightArray;
    }

    public byte[][] getBlockLightArray() {
        return blockLightArray;
    }

    public void setBlockLightArray(byte[][] blockLightArray) {
        this.blockLightArray = blockLightArray;
    }

    @Override
    public LightData clone() {
        LightData copy = new LightData();
        copy.skyLightMask = (BitSet) skyLightMask.clone();
        copy.blockLightMask = (BitSet) blockLightMask.clone();
        copy.emptySkyLightMask = (BitSet) emptySkyLightMask.clone();
        copy.emptyBlockLightMask = (BitSet) emptyBlockLightMask.clone();
        copy.skyLightArray = deepCopy(skyLightArray);
        copy.blockLightArray = deepCopy(blockLightArray);
        return copy;
    }

    private static byte[][] deepCopy(byte[][] arrays) {
        byte[][] copy = new byte[arrays.length][];
        for (int index = 0; index < arrays.length; index++) {
            copy[index] = arrays[index] == null ? null : arrays[index].clone();
        }
        return copy;
    }
}
