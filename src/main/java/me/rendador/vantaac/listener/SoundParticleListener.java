/*
 * Rewrites outgoing packets so viewers learn less about hidden entities and masked terrain. Entity
 * sound effects from an entity the AntiESP manager hides from the viewer are cancelled and
 * replayed as a positional sound at the hidden source's coordinates, and particles inside a masked
 * chunk at or below the viewer's hide height are cancelled. Each path checks the master switch and
 * its own config flag and returns early, leaving the packet untouched, when its module or service
 * is missing.
 */
package me.rendador.vantaac.listener;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.sound.Sound;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntitySoundEffect;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerParticle;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSoundEffect;

import java.util.UUID;

import me.rendador.vantaac.VantaACPlugin;
import me.rendador.vantaac.antifreecam.player.PlayerVisibilityManager;
import me.rendador.vantaac.manager.AntiEspManager;
import me.rendador.vantaac.manager.DeepShieldConfig;

public final class SoundParticleListener extends PacketListenerAbstract {

    private final VantaACPlugin plugin;
    private final DeepShieldConfig config;

    public SoundParticleListener(VantaACPlugin plugin, DeepShieldConfig config) {
        super(PacketListenerPriority.LOW);
        this.plugin = plugin;
        this.config = config;
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        // With the master switch off, no packet is inspected at all.
        if (!this.config.isEnabled()) return;

        if (event.getPacketType() == PacketType.Play.Server.ENTITY_SOUND_EFFECT) {
            handleEntitySound(event);
        } else if (event.getPacketType() == PacketType.Play.Server.PARTICLE) {
            handleParticle(event);
        }
    }

    private void handleEntitySound(PacketSendEvent event) {
        if (!this.config.isAntiEspObfuscateEntitySounds()) return;

        AntiEspManager manager = antiEspManager();
        if (manager == null) return;

        WrapperPlayServerEntitySoundEffect wrapper = new WrapperPlayServerEntitySoundEffect(event);
        UUID viewerId = event.getUser().getUUID();

        // A null source leaves the original entity sound to go out unchanged.
        AntiEspManager.HiddenSource source = manager.hiddenSource(viewerId, wrapper.getEntityId());
        if (source == null) return;

        Sound sound = wrapper.getSound();
        if (sound == null) return;

        // Cancel the entity-bound sound and replay it at the hidden source's position (fixed-point, x8)
        event.setCancelled(true);

        // Casting truncates toward zero, so x=10.3 becomes 82 and x=-10.3 becomes -82.
        Vector3i position = new Vector3i(
                (int) (source.x() * 8.0),
                (int) (source.y() * 8.0),
                (int) (source.z() * 8.0)
        );

        WrapperPlayServerSoundEffect positional = new WrapperPlayServerSoundEffect(
                sound,
                wrapper.getSoundCategory(),
                position,
                wrapper.getVolume(),
                wrapper.getPitch()
        );

        // The replacement goes only to this viewer and keeps the original category, volume and
        // pitch.
        event.getUser().sendPacket(positional);
    }

    private void handleParticle(PacketSendEvent event) {
        if (!this.config.isAntiEspHideMaskedParticles()) return;

        PlayerVisibilityManager visibility = plugin.getVisibilityService();
        if (visibility == null) return;

        UUID viewerId = event.getUser().getUUID();
        // Untracked or bypassed viewers receive every particle.
        if (!visibility.isTracked(viewerId) || visibility.isBypassed(viewerId)) return;

        WrapperPlayServerParticle wrapper = new WrapperPlayServerParticle(event);
        Vector3d position = wrapper.getPosition();
        if (position == null) return;

        // Math.floor keeps negative coordinates in the right block, so x=-0.5 gives block -1 where
        // a plain cast would give 0; the shift by 4 then maps block -1 to chunk -1 and block 17 to
        // chunk 1.
        int blockX = (int) Math.floor(position.getX());
        int blockY = (int) Math.floor(position.getY());
        int blockZ = (int) Math.floor(position.getZ());
        if (!visibility.shouldMaskChunk(viewerId, blockX >> 4, blockZ >> 4)) return;
        // Particles strictly above the hide height pass, and one exactly at it is cancelled.
        if (blockY > visibility.effectiveHideY(viewerId)) return;

        // Cancel particles in masked chunks at or below the viewer's hide height
        event.setCancelled(true);
    }

    /**
     * Returns null when the module is absent or disabled, and getManager may itself yield null;
     * handleEntitySound treats both the same way.
     */
    private AntiEspManager antiEspManager() {
        if (plugin.getAntiEspModule() == null || !plugin.getAntiEspModule().isEnabled()) {
            return null;
        }
        return plugin.getAntiEspModule().getManager();
    }
}
