// Stand-in for PacketEvents' event manager: keeps listeners by priority and runs outgoing packets through them.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventManager {
    private record Registration(PacketListener listener, PacketListenerPriority priority, long order) {
    }

    private final List<Registration> listeners = new CopyOnWriteArrayList<>();
    private long registered;

    public synchronized void registerListener(PacketListener listener, PacketListenerPriority priority) {
        listeners.add(new Registration(listener, priority, registered++));
        List<Registration> sorted = new ArrayList<>(listeners);
        sorted.sort(Comparator.comparing(Registration::priority).thenComparingLong(Registration::order));
        listeners.clear();
        listeners.addAll(sorted);
    }

    public void registerListener(PacketListenerAbstract listener) {
        registerListener(listener, listener.getPriority());
    }

    public void unregisterAllListeners() {
        listeners.clear();
    }

    /**
     * Runs one outgoing packet through every listener in priority order. Returns the packet to
     * deliver (the last wrapper read from the event when it was marked for re-encoding), or null
     * when a listener cancelled it.
     */
    public PacketWrapper<?> callSend(User user, PacketWrapper<?> packet) {
        PacketSendEvent event = new PacketSendEvent(user, packet);
        for (Registration registration : listeners) {
            registration.listener().onPacketSend(event);
        }
        return event.isCancelled() ? null : event.encoded();
    }
}
