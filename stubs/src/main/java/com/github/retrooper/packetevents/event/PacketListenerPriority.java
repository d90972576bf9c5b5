// Stand-in for PacketEvents' listener priorities, the ones the plugin uses; lower ones run first.
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority {
    LOW, HIGH, HIGHEST
}
