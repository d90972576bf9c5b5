// Stand-in for PacketEvents' light data, in the wire layout: a mask bit per light section (one below the world,
// one above), one 2048-byte array per set bit, lowest bit first, and the count of those arrays; the empty masks
// mark sections sent as all dark, which carry no array.
package com.github.retrooper.packetevents.protocol.world.chunk;

import java.util.BitSet;

public final class LightData implements Cloneable {
    private BitSet skyLightMask = new BitSet();
    private BitSet blockLightMask = new BitSet();
    private BitSet emptySkyLightMask = new BitSet();
    private BitSet emptyBlockLightMask = new BitSet();
    private int skyLightCount;
    private int blockLightCount;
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

    public int getSkyLightCount() {
        return skyLightCount;
    }

    public void setSkyLightCount(int skyLightCount) {
        this.skyLightCount = skyLightCount;
    }

    public int getBlockLightCount() {
        return blockLightCount;
    }

    public void setBlockLightCount(int blockLightCount) {
        this.blockLightCount = blockLightCount;
    }

    /** One array per set bit of the sky light mask, lowest bit first. */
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
        copy.skyLightCount = skyLightCount;
        copy.blockLightCount = blockLightCount;
        copy.skyLightArray = deepCopy(skyLightArray);
        copy.blockLightArray = deepCopy(blockLightArray);
        return copy;
    }

    private static byte[][] deepCopy(byte[][] arrays) {
        byte[][] copy = new byte[arrays.length][];
        for (int index = 0; index < arrays.length; index++) {
            copy[index] = arrays[index].clone();
        }
        return copy;
    }
}
