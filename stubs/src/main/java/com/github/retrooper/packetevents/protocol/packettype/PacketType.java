// Stand-in for PacketEvents' packet type registry: the play packets the server stand-in sends.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    private PacketType() {
    }

    public static final class Play {
        private Play() {
        }

        public enum Server {
            CHUNK_DATA, UPDATE_LIGHT, BLOCK_CHANGE, MULTI_BLOCK_CHANGE, SPAWN_ENTITY,
            ENTITY_SOUND_EFFECT, SOUND_EFFECT, PARTICLE
        }
    }
}
