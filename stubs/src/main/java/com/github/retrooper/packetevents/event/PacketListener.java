// Stand-in for PacketEvents' listener interface: only outgoing packets are routed here.
package com.github.retrooper.packetevents.event;

public interface PacketListener {
    default void onPacketSend(PacketSendEvent event) {
    }
}
