// Stand-in for PacketEvents' packet wrapper: a packet is its wrapper's fields, and a wrapper made from an
// event starts as a copy of the packet the event holds, so edits reach the client only when re-encoded.
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;

public abstract class PacketWrapper<T extends PacketWrapper<T>> {
    private final PacketType.Play.Server packetType;
    private final PacketWrapper<?> source;

    protected PacketWrapper(PacketType.Play.Server packetType) {
        this.packetType = packetType;
        this.source = null;
    }

    protected PacketWrapper(PacketSendEvent event) {
        this.packetType = event.getPacketType();
        this.source = event.getLastUsedWrapper();
        event.setLastUsedWrapper(this);
    }

    /** The packet this wrapper was read from; subclasses copy it in their event constructor. */
    @SuppressWarnings("unchecked")
    protected final T source() {
        return (T) source;
    }

    /** Copies every field of the other wrapper, deeply where the field can be edited in place. */
    public abstract void copy(T wrapper);

    public PacketType.Play.Server getPacketType() {
        return packetType;
    }
}
