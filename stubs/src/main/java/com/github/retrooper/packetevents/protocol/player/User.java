// Stand-in for PacketEvents' per-connection user; the server stand-in supplies its outgoing channel.
package com.github.retrooper.packetevents.protocol.player;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

public final class User {
    private final UUID uuid;
    private final IntSupplier minWorldHeight;
    private final Consumer<PacketWrapper<?>> channel;

    /** The channel runs a packet through the listeners and on to the client. */
    public User(UUID uuid, IntSupplier minWorldHeight, Consumer<PacketWrapper<?>> channel) {
        this.uuid = uuid;
        this.minWorldHeight = minWorldHeight;
        this.channel = channel;
    }

    public UUID getUUID() {
        return uuid;
    }

    public int getMinWorldHeight() {
        return minWorldHeight.getAsInt();
    }

    public void sendPacket(PacketWrapper<?> packet) {
        channel.accept(packet);
    }
}
