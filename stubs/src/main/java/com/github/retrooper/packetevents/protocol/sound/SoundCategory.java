// Stand-in for PacketEvents' sound categories: the one the stand-in server sends.
package com.github.retrooper.packetevents.protocol.sound;

public enum SoundCategory {
    HOSTILE
}
