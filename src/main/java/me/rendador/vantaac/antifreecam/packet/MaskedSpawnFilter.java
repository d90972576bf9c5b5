/*
 * Cancels entity-spawn packets for a tracked player without bypass when the entity's block lies at
 * or below the hide line inside a chunk masked for that player. The check runs at HIGH listener
 * priority.
 */
package me.rendador.vantaac.antifreecam.packet;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;

import java.util.UUID;

import me.rendador.vantaac.antifreecam.player.PlayerVisibilityManager;

/** Cancels entity spawn packets at or below the hide line in masked chunks. */
public final class MaskedSpawnFilter extends PacketListenerAbstract {
    private final PlayerVisibilityManager visibilityService;

    public MaskedSpawnFilter(PlayerVisibilityManager visibilityService) {
        super(PacketListenerPriority.HIGH);
        this.visibilityService = visibilityService;
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        if (event.getPacketType() != PacketType.Play.Server.SPAWN_ENTITY) {
            return;
        }
        UUID playerId = event.getUser() == null ? null : event.getUser().getUUID();
        if (playerId == null || !visibilityService.isTracked(playerId) || visibilityService.isBypassed(playerId)) {
            return;
        }
        WrapperPlayServerSpawnEntity spawn = new WrapperPlayServerSpawnEntity(event);
        Vector3d position = spawn.getPosition();
        if (position == null) {
            return;
        }
        // Flooring, unlike a cast, maps -0.5 to block -1 rather than 0. The shift by 4 then gives
        // the chunk, so block -1 is in chunk -1.
        int blockX = (int) Math.floor(position.getX());
        int blockY = (int) Math.floor(position.getY());
        int blockZ = (int) Math.floor(position.getZ());
        if (!visibilityService.shouldMaskChunk(playerId, blockX >> 4, blockZ >> 4)) {
            return;
        }
        int hideY = visibilityService.effectiveHideY(playerId);
        // A hide line at or below the world floor hides nothing. The -64 fallback goes unused
        // because the player is already known to be tracked.
        if (hideY <= visibilityService.minWorldHeight(playerId, -64)) {
            return;
        }
        // The bound is inclusive: with hideY 0, an entity at y 0.3 floors to 0 and its spawn is
        // cancelled.
        if (blockY <= hideY) {
            event.setCancelled(true);
        }
    }
}
