// Stand-in for PacketEvents' chunk data packet: a column of sections and its light.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.chunk.Column;
import com.github.retrooper.packetevents.protocol.world.chunk.LightData;
import com.github.retrooper.packetevents.protocol.world.chunk.impl.v_1_18.Chunk_v1_18;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerChunkData extends PacketWrapper<WrapperPlayServerChunkData> {
    private Column column;
    private LightData lightData;

    /**
     * Unlike PacketEvents, which decodes chunk data from the event's byte buffer, this stub copies
     * the column, section by section, and the light of the wrapper the event already holds.
     */
    public WrapperPlayServerChunkData(PacketSendEvent event) {
        super(event);
        copy(source());
    }

    public WrapperPlayServerChunkData(Column column, LightData lightData) {
        super(PacketType.Play.Server.CHUNK_DATA);
        this.column = column;
        this.lightData = lightData;
    }

    @Override
    public void copy(WrapperPlayServerChunkData wrapper) {
        BaseChunk[] sections = wrapper.column.getChunks();
        BaseChunk[] copied = new BaseChunk[sections.length];
        for (int index = 0; index < sections.length; index++) {
            copied[index] = sections[index] == null ? null : new Chunk_v1_18((Chunk_v1_18) sections[index]);
        }
        this.column = new Column(wrapper.column.getX(), wrapper.column.getZ(), wrapper.column.isFullChunk(), copied);
        this.lightData = wrapper.lightData.clone();
    }

    public Column getColumn() {
        return column;
    }

    public void setColumn(Column column) {
        this.column = column;
    }

    public LightData getLightData() {
        return lightData;
    }
}
