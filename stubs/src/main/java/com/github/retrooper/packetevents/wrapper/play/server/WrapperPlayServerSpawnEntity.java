// Stand-in for PacketEvents' entity spawn packet.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Holds only the id and the position, while PacketEvents' spawn packet also carries the UUID,
 * entity type, rotation, data and velocity.
 */
public final class WrapperPlayServerSpawnEntity extends PacketWrapper<WrapperPlayServerSpawnEntity> {
    private int entityId;
    private Vector3d position;

    public WrapperPlayServerSpawnEntity(PacketSendEvent event) {
        super(event);
        copy(source());
    }

    public WrapperPlayServerSpawnEntity(int entityId, Vector3d position) {
        super(PacketType.Play.Server.SPAWN_ENTITY);
        this.entityId = entityId;
        this.position = position;
    }

    @Override
    public void copy(WrapperPlayServerSpawnEntity wrapper) {
        this.entityId = wrapper.entityId;
        this.position = wrapper.position;
    }

    public int getEntityId() {
        return entityId;
    }

    public Vector3d getPosition() {
        return position;
    }
}
