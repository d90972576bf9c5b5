// Stand-in for PacketEvents' outgoing packet event: wrappers read the packet from it and re-encoding writes them back.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class PacketSendEvent {
    private final User user;
    private final PacketWrapper<?> original;
    private PacketWrapper<?> lastUsedWrapper;
    private boolean cancelled;
    private boolean reEncode;

    PacketSendEvent(User user, PacketWrapper<?> original) {
        this.user = user;
        this.original = original;
    }

    public User getUser() {
        return user;
    }

    public PacketType.Play.Server getPacketType() {
        return original.getPacketType();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void markForReEncode(boolean reEncode) {
        this.reEncode = reEncode;
    }

    /** The packet a new wrapper reads: the last wrapper made from this event, else the original. */
    public PacketWrapper<?> getLastUsedWrapper() {
        return lastUsedWrapper != null ? lastUsedWrapper : original;
    }

    public void setLastUsedWrapper(PacketWrapper<?> wrapper) {
        this.lastUsedWrapper = wrapper;
    }

    PacketWrapper<?> encoded() {
        return reEncode && lastUsedWrapper != null ? lastUsedWrapper : original;
    }
}
