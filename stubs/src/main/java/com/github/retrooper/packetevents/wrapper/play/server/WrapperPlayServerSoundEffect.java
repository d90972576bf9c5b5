// Stand-in for PacketEvents' positional sound packet; the position is in eighths of a block.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.sound.Sound;
import com.github.retrooper.packetevents.protocol.sound.SoundCategory;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Only the sound and the position have getters here, while PacketEvents' wrapper also exposes the
 * category, volume and pitch, with getters and setters.
 */
public final class WrapperPlayServerSoundEffect extends PacketWrapper<WrapperPlayServerSoundEffect> {
    private Sound sound;
    private SoundCategory soundCategory;
    private Vector3i effectPosition;
    private float volume;
    private float pitch;

    public WrapperPlayServerSoundEffect(PacketSendEvent event) {
        super(event);
        copy(source());
    }

    public WrapperPlayServerSoundEffect(Sound sound, SoundCategory soundCategory, Vector3i effectPosition, float volume, float pitch) {
        super(PacketType.Play.Server.SOUND_EFFECT);
        this.sound = sound;
        this.soundCategory = soundCategory;
        this.effectPosition = effectPosition;
        this.volume = volume;
        this.pitch = pitch;
    }

    @Override
    public void copy(WrapperPlayServerSoundEffect wrapper) {
        this.sound = wrapper.sound;
        this.soundCategory = wrapper.soundCategory;
        this.effectPosition = wrapper.effectPosition;
        this.volume = wrapper.volume;
        this.pitch = wrapper.pitch;
    }

    public Sound getSound() {
        return sound;
    }

    public Vector3i getEffectPosition() {
        return effectPosition;
    }
}
