// Stand-in for PacketEvents' light update packet for one chunk column.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.chunk.LightData;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerUpdateLight extends PacketWrapper<WrapperPlayServerUpdateLight> {
    private int x;
    private int z;
    private LightData lightData;

    public WrapperPlayServerUpdateLight(PacketSendEvent event) {
        super(event);
        // This stub copies the fields from source(), where PacketEvents' wrapper reads them from
        // the packet's byte buffer.
        copy(source());
    }

    public WrapperPlayServerUpdateLight(int x, int z, LightData lightData) {
        super(PacketType.Play.Server.UPDATE_LIGHT);
        this.x = x;
        this.z = z;
        this.lightData = lightData;
    }

    @Override
    public void copy(WrapperPlayServerUpdateLight wrapper) {
        this.x = wrapper.x;
        this.z = wrapper.z;
        this.lightData = wrapper.lightData.clone();
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public LightData getLightData() {
        return lightData;
    }
}
