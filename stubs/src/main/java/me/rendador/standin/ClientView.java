// Part of the stand-in Paper server: what one player's client holds. Everything sent to the player passes once
// through the PacketEvents listeners and is applied here only if no listener cancelled it.
package me.rendador.standin;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.chunk.Column;
import com.github.retrooper.packetevents.protocol.world.chunk.LightData;
import com.github.retrooper.packetevents.protocol.world.chunk.impl.v_1_18.Chunk_v1_18;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.protocol.world.states.type.StateTypes;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChunkData;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntitySoundEffect;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerParticle;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSoundEffect;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateLight;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class ClientView {
    private final Player player;
    private final int viewDistance;
    private final User user;
    private final Map<Long, BaseChunk[]> chunks = new ConcurrentHashMap<>();
    /** Per chunk, the sky ([0]) and block ([1]) light arrays held by light section; null where none is held. */
    private final Map<Long, byte[][][]> light = new ConcurrentHashMap<>();
    private final Set<Integer> entities = ConcurrentHashMap.newKeySet();
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();

    public ClientView(Player player, int viewDistance) {
        this.player = player;
        this.viewDistance = viewDistance;
        this.user = new User(player.getUniqueId(), () -> player.getWorld().getMinHeight(), this::send);
    }

    public int viewDistance() {
        return viewDistance;
    }

    /** The global block state id the packets carry for a material. */
    public static int stateId(Material material) {
        return WrappedBlockState.getDefaultState(StateTypes.getByName(material.name())).getGlobalId();
    }

    /** Runs the packet through the PacketEvents listeners (once PacketEvents is initialised) and applies what is delivered. */
    public void send(PacketWrapper<?> packet) {
        PacketEventsAPI api = PacketEvents.getAPI();
        PacketWrapper<?> delivered = api != null && api.isInitialized() ? api.getEventManager().callSend(user, packet) : packet;
        if (delivered != null && player.isOnline()) {
            apply(delivered);
        }
    }

    /** Builds the chunk data packet, with light, from the world as it is now and sends it. */
    public void sendChunk(World world, int chunkX, int chunkZ) {
        Material[][] sections = world.copyColumn(chunkX, chunkZ);
        BaseChunk[] packetSections = new BaseChunk[sections.length];
        for (int section = 0; section < sections.length; section++) {
            Chunk_v1_18 packetSection = new Chunk_v1_18();
            for (int index = 0; index < 4096; index++) {
                packetSection.set(index & 15, index >> 8, (index >> 4) & 15, stateId(sections[section][index]));
            }
            packetSections[section] = packetSection;
        }
        send(new WrapperPlayServerChunkData(new Column(chunkX, chunkZ, true, packetSections), plainLight(sections.length)));
    }

    /**
     * Full sky light and no block light in every light section, one below and one above the world
     * included: the stand-in does no lighting, so the values are plain, but the layout is the wire's.
     */
    public static LightData plainLight(int sectionCount) {
        LightData data = new LightData();
        byte[][] sky = new byte[sectionCount + 2][];
        for (int index = 0; index < sky.length; index++) {
            sky[index] = new byte[2048];
            Arrays.fill(sky[index], (byte) 0xFF);
        }
        data.getSkyLightMask().set(0, sky.length);
        data.setSkyLightArray(sky);
        data.setSkyLightCount(sky.length);
        data.getEmptyBlockLightMask().set(0, sky.length);
        return data;
    }

    private void apply(PacketWrapper<?> packet) {
        switch (packet.getPacketType()) {
            case CHUNK_DATA -> {
                WrapperPlayServerChunkData data = (WrapperPlayServerChunkData) packet;
                long key = Chunk.getChunkKey(data.getColumn().getX(), data.getColumn().getZ());
                chunks.put(key, data.getColumn().getChunks());
                light.remove(key);
                applyLight(key, data.getLightData());
            }
            case UPDATE_LIGHT -> {
                WrapperPlayServerUpdateLight update = (WrapperPlayServerUpdateLight) packet;
                long key = Chunk.getChunkKey(update.getX(), update.getZ());
                if (chunks.containsKey(key)) {
                    applyLight(key, update.getLightData());
                }
            }
            case BLOCK_CHANGE -> {
                WrapperPlayServerBlockChange change = (WrapperPlayServerBlockChange) packet;
                Vector3i at = change.getBlockPosition();
                setBlock(at.getX(), at.getY(), at.getZ(), change.getBlockId());
            }
            case MULTI_BLOCK_CHANGE -> {
                for (WrapperPlayServerMultiBlockChange.EncodedBlock block : ((WrapperPlayServerMultiBlockChange) packet).getBlocks()) {
                    setBlock(block.getX(), block.getY(), block.getZ(), block.getBlockId());
                }
            }
            case SPAWN_ENTITY -> entities.add(((WrapperPlayServerSpawnEntity) packet).getEntityId());
            case ENTITY_SOUND_EFFECT -> {
                WrapperPlayServerEntitySoundEffect sound = (WrapperPlayServerEntitySoundEffect) packet;
                heard.add("sound " + sound.getSound().name() + " from entity " + sound.getEntityId());
            }
            case SOUND_EFFECT -> {
                WrapperPlayServerSoundEffect sound = (WrapperPlayServerSoundEffect) packet;
                Vector3i at = sound.getEffectPosition();
                heard.add("sound " + sound.getSound().name() + " at " + at.getX() / 8.0 + " " + at.getY() / 8.0 + " " + at.getZ() / 8.0);
            }
            case PARTICLE -> {
                WrapperPlayServerParticle particle = (WrapperPlayServerParticle) packet;
                heard.add("particle " + particle.getParticle() + " at " + particle.getPosition().getX() + " "
                        + particle.getPosition().getY() + " " + particle.getPosition().getZ());
            }
        }
    }

    /**
     * A section with its mask bit set takes the next array, a section in the empty mask is dark
     * (no array held), any other keeps what the client had. Light data whose arrays do not match
     * its masks and counts is refused, as a client would drop the connection over it.
     */
    private void applyLight(long key, LightData data) {
        if (data.getSkyLightArray().length != data.getSkyLightMask().cardinality() || data.getSkyLightCount() != data.getSkyLightArray().length
                || data.getBlockLightArray().length != data.getBlockLightMask().cardinality()
                || data.getBlockLightCount() != data.getBlockLightArray().length) {
            StandInServer.print("[" + player.getName() + "] refused malformed light data for chunk " + (int) key + " " + (int) (key >> 32));
            return;
        }
        int sections = ((player.getWorld().getMaxHeight() - player.getWorld().getMinHeight()) >> 4) + 2;
        byte[][][] held = light.computeIfAbsent(key, unused -> new byte[2][sections][]);
        merge(held[0], data.getSkyLightMask(), data.getEmptySkyLightMask(), data.getSkyLightArray());
        merge(held[1], data.getBlockLightMask(), data.getEmptyBlockLightMask(), data.getBlockLightArray());
    }

    private static void merge(byte[][] held, BitSet mask, BitSet emptyMask, byte[][] arrays) {
        int position = 0;
        for (int bit = mask.nextSetBit(0); bit >= 0; bit = mask.nextSetBit(bit + 1)) {
            byte[] array = arrays[position++];
            if (bit < held.length) {
                held[bit] = array;
            }
        }
        for (int bit = emptyMask.nextSetBit(0); bit >= 0 && bit < held.length; bit = emptyMask.nextSetBit(bit + 1)) {
            held[bit] = null;
        }
    }

    private void setBlock(int x, int y, int z, int stateId) {
        BaseChunk[] sections = chunks.get(Chunk.getChunkKey(x >> 4, z >> 4));
        int relY = y - player.getWorld().getMinHeight();
        if (sections != null && relY >= 0 && (relY >> 4) < sections.length) {
            sections[relY >> 4].set(x & 15, relY & 15, z & 15, stateId);
        }
    }

    /** The client drops a chunk out of its view distance, with the entities in it. */
    public void forgetChunk(int chunkX, int chunkZ) {
        chunks.remove(Chunk.getChunkKey(chunkX, chunkZ));
        light.remove(Chunk.getChunkKey(chunkX, chunkZ));
        for (Entity entity : player.getWorld().getEntities()) {
            if (entity.getLocation().getBlockX() >> 4 == chunkX && entity.getLocation().getBlockZ() >> 4 == chunkZ) {
                forgetEntity(entity.getEntityId());
            }
        }
    }

    /** After a world change the client holds nothing of the old world. */
    public void forgetAll() {
        chunks.clear();
        light.clear();
        entities.clear();
    }

    public void forgetEntity(int entityId) {
        entities.remove(entityId);
    }

    public void receiveMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        StandInServer.print("[" + player.getName() + "] " + text);
    }

    public boolean holdsChunk(int chunkX, int chunkZ) {
        return chunks.containsKey(Chunk.getChunkKey(chunkX, chunkZ));
    }

    public Set<Long> heldChunks() {
        return Set.copyOf(chunks.keySet());
    }

    /** The block state name the client holds at a position, or null when it holds no chunk there. */
    public String blockAt(int x, int y, int z) {
        BaseChunk[] sections = chunks.get(Chunk.getChunkKey(x >> 4, z >> 4));
        int relY = y - player.getWorld().getMinHeight();
        if (sections == null || relY < 0 || (relY >> 4) >= sections.length) {
            return null;
        }
        return StateTypes.byGlobalId(sections[relY >> 4].getBlockId(x & 15, relY & 15, z & 15)).getName();
    }

    /** "sky light S, block light B" as the client holds it at a block, or null when it holds no light there. */
    public String lightAt(int x, int y, int z) {
        byte[][][] held = light.get(Chunk.getChunkKey(x >> 4, z >> 4));
        int section = ((y - player.getWorld().getMinHeight()) >> 4) + 1;
        if (held == null || section < 0 || section >= held[0].length || (held[0][section] == null && held[1][section] == null)) {
            return null;
        }
        return "sky light " + level(held[0][section], x, y, z) + ", block light " + level(held[1][section], x, y, z);
    }

    /** Half a byte per block, indexed (y << 8 | z << 4 | x), the low half first; no array reads as dark. */
    private static int level(byte[] array, int x, int y, int z) {
        if (array == null) {
            return 0;
        }
        int index = World.sectionIndex(x & 15, y & 15, z & 15);
        return (array[index >> 1] >> ((index & 1) << 2)) & 15;
    }

    public Set<Integer> seenEntities() {
        return Set.copyOf(entities);
    }

    public List<String> heard() {
        return new ArrayList<>(heard);
    }

    public List<String> messages() {
        return new ArrayList<>(messages);
    }
}
