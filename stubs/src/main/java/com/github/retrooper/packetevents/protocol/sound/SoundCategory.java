// Stand-in for PacketEvents' sound categories.
package com.github.retrooper.packetevents.protocol.sound;

public enum SoundCategory {
    MASTER, HOSTILE, NEUTRAL, PLAYER, AMBIENT
}
