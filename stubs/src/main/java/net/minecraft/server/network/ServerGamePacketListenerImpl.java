// Stand-in for the server's internal player connection: a chunk packet sent here goes out as chunk data
// through the PacketEvents listeners, built from the world as it is now.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;

import org.bukkit.entity.Player;

public final class ServerGamePacketListenerImpl {
    private final Player player;

    public ServerGamePacketListenerImpl(Player player) {
        this.player = player;
    }

    public void send(ClientboundLevelChunkWithLightPacket packet) {
        player.getClient().sendChunk(packet.chunk().world(), packet.chunk().x(), packet.chunk().z());
    }
}
