// Stand-in for PacketEvents' particle packet.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerParticle extends PacketWrapper<WrapperPlayServerParticle> {
    /**
     * The particle is only a name here; PacketEvents' packet holds a particle object with offset,
     * speed and count.
     */
    private String particle;
    private Vector3d position;

    public WrapperPlayServerParticle(PacketSendEvent event) {
        super(event);
        copy(source());
    }

    public WrapperPlayServerParticle(String particle, Vector3d position) {
        super(PacketType.Play.Server.PARTICLE);
        this.particle = particle;
        this.position = position;
    }

    @Override
    public void copy(WrapperPlayServerParticle wrapper) {
        this.particle = wrapper.particle;
        this.position = wrapper.position;
    }

    public String getParticle() {
        return particle;
    }

    public Vector3d getPosition() {
        return position;
    }
}
