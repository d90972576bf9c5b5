// Stand-in for PacketEvents' client protocol versions: the one the server stand-in speaks.
package com.github.retrooper.packetevents.protocol.player;

public enum ClientVersion {
    V_1_21_4
}
