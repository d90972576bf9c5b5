package me.rendador.vantaac.antifreecam.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.world.chunk.LightData;

import org.junit.jupiter.api.Test;

class ChunkMaskerLightTest {

    private static final int SECTIONS = 24;

    private final ChunkMasker masker = new ChunkMasker(null);

    /** Sky and block light in every light section of a world from Y -64, one below and one above included. */
    private static LightData lit() {
        LightData light = new LightData();
        light.getSkyLightMask().set(0, SECTIONS + 2);
        light.getBlockLightMask().set(0, SECTIONS + 2);
        byte[][] sky = new byte[SECTIONS + 2][];
        byte[][] block = new byte[SECTIONS + 2][];
        for (int section = 0; section < SECTIONS + 2; section++) {
            sky[section] = new byte[2048];
            block[section] = new byte[2048];
        }
        light.setSkyLightArray(sky);
        light.setBlockLightArray(block);
        return light;
    }

    /** Light section i covers Y -80 + 16 i, so sections 0 to 6 hold blocks at or below Y 30. */
    @Test
    void clearsSkyAndBlockLightOfSectionsAtOrBelowTheHideLineOnly() {
        LightData light = lit();
        assertTrue(masker.maskLight(light, -64, 30, SECTIONS));
        for (int section = 0; section < SECTIONS + 2; section++) {
            boolean cleared = section <= 6;
            assertEquals(!cleared, light.getSkyLightMask().get(section), "sky mask " + section);
            assertEquals(cleared, light.getEmptySkyLightMask().get(section), "empty sky mask " + section);
            assertEquals(cleared, light.getSkyLightArray()[section] == null, "sky array " + section);
            assertEquals(!cleared, light.getBlockLightMask().get(section), "block mask " + section);
            assertEquals(cleared, light.getEmptyBlockLightMask().get(section), "empty block mask " + section);
            assertEquals(cleared, light.getBlockLightArray()[section] == null, "block array " + section);
        }
        assertFalse(masker.maskLight(light, -64, 30, SECTIONS));

        assertTrue(masker.maskLight(light, -64, 32, SECTIONS));
        assertFalse(light.getSkyLightMask().get(7));
        assertTrue(light.getSkyLightMask().get(8));
    }
}
