// Stand-in for the server's internal player, as PlayerChunkResender reflects on it: a connection field with send.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.bukkit.entity.Player;

public final class ServerPlayer {
    public final ServerGamePacketListenerImpl connection;

    public ServerPlayer(Player player) {
        this.connection = new ServerGamePacketListenerImpl(player);
    }
}
