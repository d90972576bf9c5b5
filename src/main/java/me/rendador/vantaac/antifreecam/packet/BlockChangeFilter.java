/*
 * Rewrites outgoing single and multi block-change packets by asking replacementFor, block by
 * block, whether the player should see a different state; any returned state overwrites the packet
 * entry and the event is re-encoded. replacementFor tries two paths in order. The first is chunk
 * masking up to the player's hide height, which yields the fill state. The second hides protected
 * blocks and applies only to tracked, non-bypassed players in enabled worlds while the anti-xray
 * module is on. isEnabled combines the configuration and deep-shield switches.
 */
package me.rendador.vantaac.antifreecam.packet;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange;

import java.util.UUID;

import me.rendador.vantaac.VantaACPlugin;
import me.rendador.vantaac.antifreecam.config.ConfigurationManager;
import me.rendador.vantaac.antifreecam.player.PlayerVisibilityManager;
import me.rendador.vantaac.manager.DeepShieldConfig;
import me.rendador.vantaac.util.FakeBlocks;

import org.bukkit.Material;

/**
 * Rewrites outgoing block-change packets so that blocks in masked chunks or protected blocks
 * are sent to the player as filler states.
 */
public final class BlockChangeFilter extends PacketListenerAbstract {

    private final VantaACPlugin plugin;
    private final PlayerVisibilityManager visibility;
    private final ConfigurationManager configuration;
    private final DeepShieldConfig deepShield;
    private final AirBlockStateIds airBlockStateIds;

    public BlockChangeFilter(VantaACPlugin plugin,
                             PlayerVisibilityManager visibility,
                             ConfigurationManager configuration,
                             DeepShieldConfig deepShield,
                             AirBlockStateIds airBlockStateIds) {
        super(PacketListenerPriority.HIGH);
        this.plugin = plugin;
        this.visibility = visibility;
        this.configuration = configuration;
        this.deepShield = deepShield;
        this.airBlockStateIds = airBlockStateIds;
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        if (event.getPacketType() == PacketType.Play.Server.BLOCK_CHANGE) {
            WrapperPlayServerBlockChange wrapper = new WrapperPlayServerBlockChange(event);
            int x = wrapper.getBlockPosition().getX();
            int y = wrapper.getBlockPosition().getY();
            int z = wrapper.getBlockPosition().getZ();
            var replacement = replacementFor(event, x, y, z, wrapper.getBlockState());
            if (replacement != null) {
                wrapper.setBlockState(replacement);
                // Re-encoding is what makes the modified wrapper get written back; without it the
                // original packet bytes would still be sent.
                event.markForReEncode(true);
            }
            return;
        }

        if (event.getPacketType() == PacketType.Play.Server.MULTI_BLOCK_CHANGE) {
            WrapperPlayServerMultiBlockChange wrapper = new WrapperPlayServerMultiBlockChange(event);
            WrapperPlayServerMultiBlockChange.EncodedBlock[] blocks = wrapper.getBlocks();
            // A null or empty block array leaves nothing to rewrite, so the packet passes through
            // untouched.
            if (blocks == null || blocks.length == 0) {
                return;
            }
            boolean changed = false;
            for (WrapperPlayServerMultiBlockChange.EncodedBlock block : blocks) {
                var replacement = replacementFor(event,
                        block.getX(),
                        block.getY(),
                        block.getZ(),
                        WrappedBlockState.getByGlobalId(block.getBlockId()));
                if (replacement != null) {
                    block.setBlockState(replacement);
                    changed = true;
                }
            }
            // Blocks are written back and the packet re-encoded only when at least one entry was
            // replaced, so unaffected multi-block packets stay as sent.
            if (changed) {
                wrapper.setBlocks(blocks);
                event.markForReEncode(true);
            }
        }
    }

    private WrappedBlockState replacementFor(PacketSendEvent event, int x, int y, int z, WrappedBlockState current) {
        if (current == null || event.getUser() == null) {
            return null;
        }

        UUID playerId = event.getUser().getUUID();
        if (playerId == null) {
            return null;
        }

        // The arithmetic shift gives chunk coordinates that floor for negatives, e.g. x = 17 gives
        // chunk 1 and x = -1 gives chunk -1. The hide height is inclusive, so a block exactly at
        // effectiveHideY is masked.
        if (visibility.shouldMaskChunk(playerId, x >> 4, z >> 4)
                && visibility.effectiveHideY(playerId) >= y) {
            return fillState(playerId);
        }
        // Masking is checked before tracking, so an untracked player can still get fill states,
        // but only tracked players reach the protected-block checks below.
        if (!visibility.isTracked(playerId)) {
            return null;
        }

        if (!deepShield.isEnabled() || !deepShield.isProtectedStateId(current.getGlobalId())) {
            return null;
        }
        if (visibility.isBypassed(playerId)) {
            return null;
        }
        if (!visibility.isWorldEnabled(playerId)) {
            return null;
        }
        var antiXray = plugin.getAntiXrayModule();
        // The protected range is strictly below getProtectedMaxY: a block at that y is sent
        // unchanged.
        if (antiXray == null || !antiXray.isEnabled() || y >= deepShield.getProtectedMaxY()) {
            return null;
        }
        if (!antiXray.getManager().isProtectedBlockHiddenAt(playerId, visibility.worldId(playerId), x, y, z)) {
            return null;
        }
        // A filler from the anti-xray manager wins; when it returns null, the material comes from
        // FakeBlocks.resolve using the world environment, height and fake-block mode.
        Material filler = antiXray.getManager().fillerMaterialAt(visibility.worldId(playerId), x, y, z);
        int fakeStateId = deepShield.getFakeBlockStateId(
                filler != null ? filler : FakeBlocks.resolve(visibility.environment(playerId), y, deepShield.getFakeBlockMode()));
        // A negative fake state id means no replacement, so the real block is sent.
        return fakeStateId < 0 ? null : WrappedBlockState.getByGlobalId(fakeStateId);
    }

    private WrappedBlockState fillState(UUID playerId) {
        int fillStateId = visibility.fillStateId(playerId);
        // A negative per-player fill id falls back to the air state id.
        return WrappedBlockState.getByGlobalId(fillStateId >= 0 ? fillStateId : airBlockStateIds.air());
    }

    public boolean isEnabled() {
        return configuration.current().enabled() && deepShield.isEnabled();
    }
}
