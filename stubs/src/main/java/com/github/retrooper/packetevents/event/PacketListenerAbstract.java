// Stand-in for PacketEvents' listener base class that carries its own priority.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract implements PacketListener {
    private final PacketListenerPriority priority;

    protected PacketListenerAbstract(PacketListenerPriority priority) {
        this.priority = priority;
    }

    public PacketListenerPriority getPriority() {
        return priority;
    }
}
