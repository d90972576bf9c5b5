/*
 * Rewrites outgoing chunk-data and light-update packets. Terrain at or below the hide line is
 * handled with a fill block, and protected block states are handled with fake blocks. For each
 * chunk packet, the terrain decision comes from PlayerVisibilityManager, and the protected-block
 * decision comes from DeepShieldConfig and the anti-xray module. Both decisions go to ChunkMasker,
 * and the packet is re-encoded only when something changed. Each chunk that reaches the masking
 * decision is reported to the refresh scheduler with whether its terrain was masked. A failure
 * sends the packet unchanged and logs a single warning, and light updates get the same hide line
 * on their own path.
 */
package me.rendador.vantaac.antifreecam.packet;

import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.chunk.Column;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChunkData;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateLight;

import java.util.UUID;
import java.util.function.IntUnaryOperator;
import java.util.logging.Level;

import me.rendador.vantaac.VantaACPlugin;
import me.rendador.vantaac.antifreecam.config.ConfigurationManager;
import me.rendador.vantaac.antifreecam.player.PlayerVisibilityManager;
import me.rendador.vantaac.antifreecam.refresh.ChunkRefreshScheduler;
import me.rendador.vantaac.manager.DeepShieldConfig;
import me.rendador.vantaac.util.FakeBlocks;

import org.bukkit.World;

/** Intercepts outgoing chunk and light packets and masks hidden terrain and protected blocks. */
public final class ChunkPacketListener implements PacketListener {
    private final VantaACPlugin plugin;
    private final PlayerVisibilityManager visibilityService;
    private final ConfigurationManager configurationManager;
    private final ChunkMasker chunkMasker;
    private final ChunkSentListener chunkSentListener;
    /**
     * Shared by the chunk and light paths, so a second failure of either kind is not logged again.
     */
    private volatile boolean loggedFailure;

    public ChunkPacketListener(VantaACPlugin plugin, PlayerVisibilityManager visibilityService,
            ConfigurationManager configurationManager, ChunkMasker chunkMasker,
            ChunkSentListener chunkSentListener) {
        this.plugin = plugin;
        this.visibilityService = visibilityService;
        this.configurationManager = configurationManager;
        this.chunkMasker = chunkMasker;
        this.chunkSentListener = chunkSentListener;
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        // A packet with no user cannot be matched to any player state, so it passes untouched.
        if (event.getUser() == null) {
            return;
        }
        // Light updates carry their own chunk coordinates and branch off before the chunk-data
        // check.
        if (event.getPacketType() == PacketType.Play.Server.UPDATE_LIGHT) {
            handleLightUpdate(event);
            return;
        }
        if (event.getPacketType() != PacketType.Play.Server.CHUNK_DATA) {
            return;
        }
        UUID playerId = event.getUser().getUUID();
        if (playerId == null) {
            return;
        }

        DeepShieldConfig deepShieldConfig = plugin.getDsConfig();

        // The tracked world floor wins, and the user's reported minimum height is used only for a
        // player with no state.
        int minWorldY = visibilityService.minWorldHeight(playerId, event.getUser().getMinWorldHeight());
        WrapperPlayServerChunkData chunkData = new WrapperPlayServerChunkData(event);
        Column column = chunkData.getColumn();
        if (column == null) {
            return;
        }
        int chunkX = column.getX();
        int chunkZ = column.getZ();
        boolean maskTerrain = visibilityService.shouldMaskChunk(playerId, chunkX, chunkZ);
        // With terrain masking off, the hide line is parked at Integer.MIN_VALUE, which is always
        // below minWorldY.
        int effectiveHideY = maskTerrain ? visibilityService.effectiveHideY(playerId) : Integer.MIN_VALUE;
        // A hide line below the world floor leaves nothing to hide. For example, hideY -70 in a
        // world starting at -64 drops terrain masking.
        if (effectiveHideY < minWorldY) {
            maskTerrain = false;
        }
        boolean maskProtected = shouldMaskProtectedBlocks(playerId, deepShieldConfig);

        ChunkRefreshScheduler scheduler = plugin.getRefreshScheduler();
        // Even with nothing to mask, the chunk is still recorded as sent unmasked, so the
        // scheduler's per-player record covers every chunk that got this far.
        if (!maskTerrain && !maskProtected) {
            record(scheduler, playerId, chunkX, chunkZ, false);
            return;
        }

        // Maps a section's base Y to a fake block state id, using the environment and fake-block
        // mode captured once for this packet. It stays null when protected blocks are not masked.
        IntUnaryOperator fakeStateIdForSection = null;
        if (maskProtected) {
            World.Environment environment = visibilityService.environment(playerId);
            String mode = deepShieldConfig.getFakeBlockMode();
            fakeStateIdForSection = sectionBaseY -> deepShieldConfig
                    .getFakeBlockStateId(FakeBlocks.resolve(environment, sectionBaseY, mode));
        }

        try {
            // Without terrain masking, the hide line passed is minWorldY - 1, one block under the
            // floor, and the fill id is -1. Without protected masking, both predicates are null
            // and the protected max Y is 0.
            ChunkMasker.MaskedColumn masked = chunkMasker.mask(column, minWorldY,
                    maskTerrain ? effectiveHideY : minWorldY - 1,
                    maskTerrain ? visibilityService.fillStateId(playerId) : -1,
                    maskProtected ? deepShieldConfig::isProtectedStateId : null,
                    fakeStateIdForSection,
                    maskProtected ? deepShieldConfig.getProtectedMaxY() : 0,
                    maskProtected ? deepShieldConfig::isFillerStateId : null);
            // Light is masked only for terrain masking, and short-circuiting skips maskLight
            // otherwise. The section count is the column's section array length, or 0 when that
            // array is null.
            boolean lightChanged = maskTerrain && chunkMasker.maskLight(chunkData.getLightData(), minWorldY,
                    effectiveHideY, column.getChunks() == null ? 0 : column.getChunks().length);
            if (masked.changed()) {
                chunkData.setColumn(masked.column());
            }
            // Re-encoding is requested only when the column or the light data changed, so
            // untouched packets keep their original encoding.
            if (masked.changed() || lightChanged) {
                event.markForReEncode(true);
            }
            // The recorded flag reflects terrain masking only, not protected-block masking.
            record(scheduler, playerId, chunkX, chunkZ, maskTerrain);
        } catch (RuntimeException failure) {
            // A failed mask means the packet leaves unmasked, so it is recorded that way and the
            // sent listener below is skipped by the return.
            record(scheduler, playerId, chunkX, chunkZ, false);
            if (!loggedFailure) {
                loggedFailure = true;
                plugin.getLogger().log(Level.WARNING, "Could not mask a chunk packet, it was sent unmasked", failure);
            }
            return;
        }

        // Fires only after a successful mask with protected masking on.
        if (maskProtected && chunkSentListener != null) {
            chunkSentListener.onChunkSent(playerId, chunkX, chunkZ);
        }
    }

    /**
     * Handles standalone light packets only for chunks that shouldMaskChunk reports as masked,
     * using the stored world height to count sections.
     */
    private void handleLightUpdate(PacketSendEvent event) {
        UUID playerId = event.getUser().getUUID();
        if (playerId == null) {
            return;
        }
        try {
            WrapperPlayServerUpdateLight light = new WrapperPlayServerUpdateLight(event);
            if (!visibilityService.shouldMaskChunk(playerId, light.getX(), light.getZ())) {
                return;
            }
            int minWorldY = visibilityService.minWorldHeight(playerId, event.getUser().getMinWorldHeight());
            // With no stored height the top defaults to minWorldY + 384. For example, -64 to 320
            // spans 384 blocks, which is 24 sections of 16.
            int maxWorldY = visibilityService.maxWorldHeight(playerId, minWorldY + 384);
            int effectiveHideY = visibilityService.effectiveHideY(playerId);
            // Clamped so a top below the floor yields zero sections instead of a negative count.
            int sectionCount = Math.max(0, (maxWorldY - minWorldY) / 16);
            if (chunkMasker.maskLight(light.getLightData(), minWorldY, effectiveHideY, sectionCount)) {
                event.markForReEncode(true);
            }
        } catch (RuntimeException failure) {
            if (!loggedFailure) {
                loggedFailure = true;
                plugin.getLogger().log(Level.WARNING,
                        "Could not mask a light update packet, it was sent unmasked", failure);
            }
        }
    }

    private static void record(ChunkRefreshScheduler scheduler, UUID playerId, int chunkX, int chunkZ,
            boolean masked) {
        // With no scheduler available, recording is skipped.
        if (scheduler != null) {
            scheduler.recordSent(playerId, chunkX, chunkZ, masked);
        }
    }

    /**
     * Protected-block masking is independent of terrain masking. It needs DeepShield enabled, the
     * world enabled (untracked players count as enabled), no bypass, and an anti-xray module that
     * is present and enabled.
     */
    private boolean shouldMaskProtectedBlocks(UUID playerId, DeepShieldConfig deepShieldConfig) {
        if (!deepShieldConfig.isEnabled()) {
            return false;
        }
        if (!visibilityService.isWorldEnabled(playerId)) {
            return false;
        }
        if (visibilityService.isBypassed(playerId)) {
            return false;
        }
        return plugin.getAntiXrayModule() != null && plugin.getAntiXrayModule().isEnabled();
    }

    /** Notified after a chunk column with masked protected blocks has been sent to a player. */
    @FunctionalInterface
    public interface ChunkSentListener {
        /**
         * Called from onPacketSend with the player's id and the column's chunk coordinates.
         */
        void onChunkSent(UUID playerId, int chunkX, int chunkZ);
    }
}
