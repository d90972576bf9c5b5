// Stand-in for PacketEvents' Spigot builder: builds the API instance the plugin then loads and initialises.
package io.github.retrooper.packetevents.factory.spigot;

import com.github.retrooper.packetevents.PacketEventsAPI;

import org.bukkit.plugin.Plugin;

public final class SpigotPacketEventsBuilder {
    private SpigotPacketEventsBuilder() {
    }

    public static PacketEventsAPI build(Plugin plugin) {
        return new PacketEventsAPI();
    }
}
