// Stand-in for PacketEvents' static API holder: it keeps the one API instance the plugin set.
package com.github.retrooper.packetevents;

public final class PacketEvents {
    private static volatile PacketEventsAPI api;

    private PacketEvents() {
    }

    public static void setAPI(PacketEventsAPI instance) {
        api = instance;
    }

    public static PacketEventsAPI getAPI() {
        return api;
    }
}
