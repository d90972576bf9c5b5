// Stand-in for PacketEvents' listener priorities; lower ones run first, MONITOR last.
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
