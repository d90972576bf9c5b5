// Stand-in for PacketEvents' server versions: the one the server stand-in reports.
package com.github.retrooper.packetevents.manager.server;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;

public enum ServerVersion {
    V_1_21_4(ClientVersion.V_1_21_4);

    private final ClientVersion clientVersion;

    ServerVersion(ClientVersion clientVersion) {
        this.clientVersion = clientVersion;
    }

    public ClientVersion toClientVersion() {
        return clientVersion;
    }
}
