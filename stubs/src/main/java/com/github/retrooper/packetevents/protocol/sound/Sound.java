// Stand-in for PacketEvents' sound type: a sound is its resource name.
package com.github.retrooper.packetevents.protocol.sound;

public record Sound(String name) {
}
