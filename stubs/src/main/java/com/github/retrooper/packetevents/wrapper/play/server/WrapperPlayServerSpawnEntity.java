// Stand-in for PacketEvents' entity spawn packet.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.UUID;

public final class WrapperPlayServerSpawnEntity extends PacketWrapper<WrapperPlayServerSpawnEntity> {
    private int entityId;
    private UUID uuid;
    private Vector3d position;

    public WrapperPlayServerSpawnEntity(PacketSendEvent event) {
        super(event);
        copy(source());
    }

    public WrapperPlayServerSpawnEntity(int entityId, UUID uuid, Vector3d position) {
        super(PacketType.Play.Server.SPAWN_ENTITY);
        this.entityId = entityId;
        this.uuid = uuid;
        this.position = position;
    }

    @Override
    public void copy(WrapperPlayServerSpawnEntity wrapper) {
        this.entityId = wrapper.entityId;
        this.uuid = wrapper.uuid;
        this.position = wrapper.position;
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Vector3d getPosition() {
        return position;
    }
}
