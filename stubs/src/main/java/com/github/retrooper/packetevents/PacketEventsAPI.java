// Stand-in for PacketEvents' API: lifecycle, the listener registry and the server version.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.manager.server.ServerManager;

public class PacketEventsAPI {
    private final EventManager eventManager = new EventManager();
    private final ServerManager serverManager = new ServerManager();
    private volatile boolean loaded;
    private volatile boolean initialized;

    public void load() {
        loaded = true;
    }

    /** Packets pass through the listeners only between init and terminate. */
    public void init() {
        if (!loaded) {
            throw new IllegalStateException("PacketEvents must be loaded before init");
        }
        initialized = true;
    }

    public void terminate() {
        initialized = false;
        eventManager.unregisterAllListeners();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }
}
