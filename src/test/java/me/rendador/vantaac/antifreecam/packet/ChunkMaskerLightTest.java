/*
 * Checks ChunkMasker.maskLight on a packetevents LightData. For light sections at or below a hide
 * line, it clears the sky and block mask bits, sets the matching empty-mask bits and drops their
 * arrays. The remaining arrays stay paired one to one, lowest bit first, with the set bits, and
 * the count fields match. The call returns whether anything changed, so repeating it with the same
 * line reports false.
 */
package me.rendador.vantaac.antifreecam.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.world.chunk.LightData;

import java.util.BitSet;

import org.junit.jupiter.api.Test;

class ChunkMaskerLightTest {

    private static final int SECTIONS = 24;

    /**
     * The constructor gets null here; these tests call only maskLight.
     */
    private final ChunkMasker masker = new ChunkMasker(null);

    /** One array per set bit, lowest first, as on the wire; each array's first byte names its light section. */
    private static byte[][] arrays(BitSet mask) {
        // Sized by cardinality so there is exactly one array per set bit, as the packet expects.
        byte[][] arrays = new byte[mask.cardinality()][];
        int position = 0;
        for (int bit = mask.nextSetBit(0); bit >= 0; bit = mask.nextSetBit(bit + 1)) {
            arrays[position] = new byte[2048];
            arrays[position++][0] = (byte) bit;
        }
        return arrays;
    }

    /**
     * Checks the array length and the packet's count field, then that the nth array carries the
     * tag of the nth set bit, which catches arrays left behind or out of order after compaction.
     */
    private static void assertArraysFollowMask(BitSet mask, byte[][] arrays, int count) {
        assertEquals(mask.cardinality(), arrays.length);
        assertEquals(arrays.length, count);
        int position = 0;
        for (int bit = mask.nextSetBit(0); bit >= 0; bit = mask.nextSetBit(bit + 1)) {
            assertEquals(bit, arrays[position++][0], "array at " + (position - 1));
        }
    }

    /**
     * Light section i covers Y -80 + 16 i, so sections 0 to 6 hold blocks at or below Y 30. Sky light
     * is sent for every section, block light for sections 3, 5 and 10 only.
     */
    @Test
    void clearsTheSectionsAtOrBelowTheHideLineAndKeepsTheOtherArraysInMaskOrder() {
        LightData light = new LightData();
        // Sky light on all SECTIONS + 2 = 26 light sections, bits 0 to 25.
        light.getSkyLightMask().set(0, SECTIONS + 2);
        light.setSkyLightArray(arrays(light.getSkyLightMask()));
        light.setSkyLightCount(SECTIONS + 2);
        light.getBlockLightMask().set(3);
        light.getBlockLightMask().set(5);
        light.getBlockLightMask().set(10);
        light.setBlockLightArray(arrays(light.getBlockLightMask()));
        light.setBlockLightCount(3);

        assertTrue(masker.maskLight(light, -64, 30, SECTIONS));
        BitSet kept = new BitSet();
        kept.set(7, SECTIONS + 2);
        assertEquals(kept, light.getSkyLightMask());
        assertArraysFollowMask(light.getSkyLightMask(), light.getSkyLightArray(), light.getSkyLightCount());
        BitSet blockKept = new BitSet();
        blockKept.set(10);
        // Block light sections 3 and 5 lie below the line, so only 10 is left.
        assertEquals(blockKept, light.getBlockLightMask());
        assertArraysFollowMask(light.getBlockLightMask(), light.getBlockLightArray(), light.getBlockLightCount());
        for (int section = 0; section <= 6; section++) {
            assertTrue(light.getEmptySkyLightMask().get(section) && light.getEmptyBlockLightMask().get(section), "dark " + section);
        }
        assertFalse(light.getEmptySkyLightMask().get(7));
        // Nothing at or below Y 30 is left to clear, so the second call changes nothing.
        assertFalse(masker.maskLight(light, -64, 30, SECTIONS));

        assertTrue(masker.maskLight(light, -64, 32, SECTIONS));
        assertFalse(light.getSkyLightMask().get(7));
        assertArraysFollowMask(light.getSkyLightMask(), light.getSkyLightArray(), light.getSkyLightCount());
    }
}
