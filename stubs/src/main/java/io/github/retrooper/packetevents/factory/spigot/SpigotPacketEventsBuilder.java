// Stand-in for PacketEvents' Spigot builder: builds an API bound to the plugin that asked for it.
package io.github.retrooper.packetevents.factory.spigot;

import com.github.retrooper.packetevents.PacketEventsAPI;

import org.bukkit.plugin.Plugin;

public final class SpigotPacketEventsBuilder {
    private SpigotPacketEventsBuilder() {
    }

    public static PacketEventsAPI<Plugin> build(Plugin plugin) {
        return new PacketEventsAPI<>(plugin);
    }
}
