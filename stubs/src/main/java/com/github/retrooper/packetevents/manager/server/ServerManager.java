// Stand-in for PacketEvents' server manager: reports the protocol version of the server stand-in.
package com.github.retrooper.packetevents.manager.server;

public final class ServerManager {
    public ServerVersion getVersion() {
        return ServerVersion.V_1_21_4;
    }
}
