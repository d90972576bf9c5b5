package me.rendador.vantaac.antifreecam.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.chunk.Column;
import com.github.retrooper.packetevents.protocol.world.chunk.impl.v_1_18.Chunk_v1_18;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.protocol.world.states.type.StateTypes;

import java.util.function.IntUnaryOperator;

import org.junit.jupiter.api.Test;

class ChunkMaskerTest {

    private static final int STONE = id("stone");
    private static final int DEEPSLATE = id("deepslate");
    private static final int ORE = id("diamond_ore");

    private final ChunkMasker masker = new ChunkMasker(AirBlockStateIds.forVersion(ClientVersion.V_1_21_4));
    /** Two sections of air from world Y -16: column Y c is world Y c - 16. */
    private final BaseChunk[] sections = {new Chunk_v1_18(), new Chunk_v1_18()};

    private static int id(String name) {
        return WrappedBlockState.getDefaultState(StateTypes.getByName(name)).getGlobalId();
    }

    /** Sets the state at each x, column y, z triple. */
    private void put(int state, int... positions) {
        for (int index = 0; index < positions.length; index += 3) {
            sections[positions[index + 1] >> 4].set(positions[index], positions[index + 1] & 15, positions[index + 2], state);
        }
    }

    private int at(int x, int y, int z) {
        return sections[y >> 4].getBlockId(x, y & 15, z);
    }

    /** Masks the ore only, no terrain, stone and deepslate being the fillers. */
    private ChunkMasker.MaskedColumn mask(IntUnaryOperator fakeForSectionBaseY, int protectedMaxY) {
        return masker.mask(new Column(0, 0, true, sections), -16, -17, -1, state -> state == ORE, fakeForSectionBaseY,
                protectedMaxY, state -> state == STONE || state == DEEPSLATE);
    }

    @Test
    void protectedBlockBecomesTheFillerItsNeighboursWeighMostAsTheColumnCameIn() {
        // A face weighs 3, an edge 2, a corner 1: deepslate on 2 faces and 4 edges (14), across
        // the section border, beats stone on 4 faces (12) ...
        put(ORE, 2, 16, 2);
        put(STONE, 1, 16, 2, 3, 16, 2, 2, 16, 1, 2, 16, 3);
        put(DEEPSLATE, 2, 15, 2, 2, 17, 2, 1, 15, 2, 3, 15, 2, 2, 15, 1, 2, 15, 3);
        // ... and stone on 4 faces (12) beats deepslate on 8 corners (8).
        put(ORE, 2, 16, 10);
        put(STONE, 1, 16, 10, 3, 16, 10, 2, 16, 9, 2, 16, 11);
        put(DEEPSLATE, 1, 15, 9, 3, 15, 9, 1, 15, 11, 3, 15, 11, 1, 17, 9, 3, 17, 9, 1, 17, 11, 3, 17, 11);
        // The ore at x 11 sees its neighbour at x 10 as the ore it came as, not as its new stone.
        put(ORE, 10, 16, 2, 11, 16, 2);
        put(STONE, 9, 16, 2);
        put(DEEPSLATE, 12, 16, 2);
        // Without a filler around: the fake block for the section's base Y, up to below Y 5.
        put(ORE, 10, 5, 10, 10, 20, 10);

        ChunkMasker.MaskedColumn masked = mask(baseY -> baseY < 0 ? DEEPSLATE : STONE, 5);

        assertTrue(masked.changed());
        assertEquals(DEEPSLATE, at(2, 16, 2));
        assertEquals(STONE, at(2, 16, 10));
        assertEquals(STONE, at(10, 16, 2));
        assertEquals(DEEPSLATE, at(11, 16, 2));
        assertEquals(DEEPSLATE, at(10, 5, 10));
        assertEquals(STONE, at(10, 20, 10));
    }

    @Test
    void protectedBlockStaysFromProtectedMaxYUpOrWithoutAnyFillerAndTheColumnIsUnchanged() {
        put(ORE, 5, 21, 5, 10, 5, 10);
        put(STONE, 4, 21, 5, 6, 21, 5, 5, 21, 4, 5, 21, 6);

        ChunkMasker.MaskedColumn masked = mask(baseY -> -1, 5);

        assertFalse(masked.changed());
        assertEquals(ORE, at(5, 21, 5));
        assertEquals(ORE, at(10, 5, 10));
    }
}
