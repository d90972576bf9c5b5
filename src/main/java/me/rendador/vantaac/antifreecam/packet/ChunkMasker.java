package me.rendador.vantaac.antifreecam.packet;

import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.chunk.Column;
import com.github.retrooper.packetevents.protocol.world.chunk.LightData;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

/**
 * Rewrites the block states of an outgoing chunk column: deep terrain becomes one fill block for
 * anti-freecam, and protected blocks become the filler around them for anti-xray. The column is
 * changed in place; the caller swaps it into the packet only when something changed.
 */
public final class ChunkMasker {

    private final AirBlockStateIds airBlockStateIds;

    public ChunkMasker(AirBlockStateIds airBlockStateIds) {
        this.airBlockStateIds = airBlockStateIds;
    }

    /** The masked column and whether any block state in it changed. */
    public record MaskedColumn(Column column, boolean changed) {
    }

    private record Replacement(BaseChunk section, int x, int y, int z, int stateId) {
    }

    /**
     * Every block at or below hideY becomes fillStateId (no terrain hiding when fillStateId is
     * negative). Every block isProtected accepts below protectedMaxY becomes the filler most of its
     * neighbours in the column are, else fakeStateIdForSection's answer for its section, and stays
     * as it is when that is negative. Protected replacements are worked out on the column as it
     * came in, so they see the same neighbours as AntiXrayManager's scan of the world.
     */
    public MaskedColumn mask(Column column, int minWorldY, int hideY, int fillStateId, IntPredicate isProtected,
            IntUnaryOperator fakeStateIdForSection, int protectedMaxY, IntPredicate isFiller) {
        BaseChunk[] sections = column.getChunks();
        if (sections == null) {
            return new MaskedColumn(column, false);
        }
        List<Replacement> replacements = new ArrayList<>();
        if (isProtected != null) {
            for (int index = 0; index < sections.length; index++) {
                BaseChunk section = sections[index];
                if (section == null || section.isEmpty()) {
                    continue;
                }
                int baseY = minWorldY + (index << 4);
                for (int y = 0; y < 16 && baseY + y < protectedMaxY; y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            int stateId = section.getBlockId(x, y, z);
                            // Air is never protected, so most blocks skip the protected lookup.
                            if (airBlockStateIds.isAir(stateId) || !isProtected.test(stateId)) {
                                continue;
                            }
                            int replacement = isFiller == null ? -1 : dominantFiller(sections, index, x, y, z, isFiller);
                            if (replacement < 0 && fakeStateIdForSection != null) {
                                replacement = fakeStateIdForSection.applyAsInt(baseY);
                            }
                            if (replacement >= 0) {
                                replacements.add(new Replacement(section, x, y, z, replacement));
                            }
                        }
                    }
                }
            }
        }
        boolean changed = false;
        for (Replacement replacement : replacements) {
            changed |= set(replacement.section(), replacement.x(), replacement.y(), replacement.z(), replacement.stateId());
        }
        if (fillStateId >= 0) {
            for (int index = 0; index < sections.length; index++) {
                int baseY = minWorldY + (index << 4);
                if (sections[index] == null || baseY > hideY) {
                    continue;
                }
                int top = Math.min(15, hideY - baseY);
                for (int y = 0; y <= top; y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            changed |= set(sections[index], x, y, z, fillStateId);
                        }
                    }
                }
            }
        }
        return new MaskedColumn(column, changed);
    }

    private static boolean set(BaseChunk section, int x, int y, int z, int stateId) {
        if (section.getBlockId(x, y, z) == stateId) {
            return false;
        }
        section.set(x, y, z, stateId);
        return true;
    }

    /**
     * Weighs the 26 neighbours inside the column as AntiXrayManager.dominantFiller does: a face
     * neighbour 3, an edge 2, a corner 1, only fillers counting, the first to reach the top score
     * winning a tie. Returns -1 when no neighbour is a filler.
     */
    private static int dominantFiller(BaseChunk[] sections, int sectionIndex, int x, int y, int z, IntPredicate isFiller) {
        int[] states = new int[26];
        int[] weights = new int[26];
        int distinct = 0;
        int best = -1;
        int columnY = (sectionIndex << 4) + y;
        for (int dy = -1; dy <= 1; dy++) {
            int ny = columnY + dy;
            if (ny < 0 || (ny >> 4) >= sections.length || sections[ny >> 4] == null) {
                continue;
            }
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int axes = (dx != 0 ? 1 : 0) + (dy != 0 ? 1 : 0) + (dz != 0 ? 1 : 0);
                    int nx = x + dx;
                    int nz = z + dz;
                    if (axes == 0 || nx < 0 || nx > 15 || nz < 0 || nz > 15) {
                        continue;
                    }
                    int stateId = sections[ny >> 4].getBlockId(nx, ny & 15, nz);
                    if (!isFiller.test(stateId)) {
                        continue;
                    }
                    int slot = 0;
                    while (slot < distinct && states[slot] != stateId) {
                        slot++;
                    }
                    if (slot == distinct) {
                        states[distinct++] = stateId;
                    }
                    weights[slot] += 4 - axes;
                    if (best < 0 || weights[slot] > weights[best]) {
                        best = slot;
                    }
                }
            }
        }
        return best < 0 ? -1 : states[best];
    }

    /**
     * Clears the sky and block light of every light section that holds blocks at or below the hide
     * line, the one under the world included, so light does not outline the hidden caves. Light
     * section i covers the chunk section i - 1. As on the wire, the arrays are one per set mask bit,
     * lowest bit first: a cleared section's array is removed, the others keep their order, and the
     * counts follow. Returns whether anything changed.
     */
    public boolean maskLight(LightData lightData, int minWorldY, int hideY, int sectionCount) {
        if (lightData == null) {
            return false;
        }
        BitSet hidden = new BitSet();
        for (int index = 0; index <= sectionCount + 1 && minWorldY + ((index - 1) << 4) <= hideY; index++) {
            hidden.set(index);
        }
        byte[][] sky = clear(lightData.getSkyLightMask(), lightData.getEmptySkyLightMask(), lightData.getSkyLightArray(), hidden);
        if (sky != null) {
            lightData.setSkyLightArray(sky);
            lightData.setSkyLightCount(sky.length);
        }
        byte[][] block = clear(lightData.getBlockLightMask(), lightData.getEmptyBlockLightMask(), lightData.getBlockLightArray(), hidden);
        if (block != null) {
            lightData.setBlockLightArray(block);
            lightData.setBlockLightCount(block.length);
        }
        return sky != null || block != null;
    }

    /** Marks the hidden sections dark; returns the arrays of the sections left, or null when nothing changed. */
    private static byte[][] clear(BitSet mask, BitSet emptyMask, byte[][] arrays, BitSet hidden) {
        BitSet darkened = (BitSet) hidden.clone();
        darkened.andNot(emptyMask);
        if (!mask.intersects(hidden) && darkened.isEmpty()) {
            return null;
        }
        List<byte[]> kept = new ArrayList<>();
        int position = 0;
        for (int bit = mask.nextSetBit(0); bit >= 0; bit = mask.nextSetBit(bit + 1), position++) {
            if (!hidden.get(bit) && arrays != null && position < arrays.length) {
                kept.add(arrays[position]);
            }
        }
        mask.andNot(hidden);
        emptyMask.or(hidden);
        return kept.toArray(new byte[0][]);
    }
}
