// Stand-in for Bukkit's Player: a joined player with permissions, a view distance and the client view of the
// stand-in server, to which everything sent to the player goes through the PacketEvents listeners.
package org.bukkit.entity;

import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange.EncodedBlock;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.util.Vector3d;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.rendador.standin.ClientView;

import net.kyori.adventure.text.Component;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public class Player extends LivingEntity implements CommandSender {
    private final String name;
    private final ClientView client;
    private final ServerPlayer handle;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Map<Integer, Set<Plugin>> hiddenBy = new ConcurrentHashMap<>();
    private volatile boolean online = true;
    private volatile int ping;

    public Player(String name, Location location, int viewDistance) {
        super(EntityType.PLAYER, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.name = name;
        this.client = new ClientView(this, viewDistance);
        this.handle = new ServerPlayer(this);
    }

    @Override
    public String getName() {
        return name;
    }

    /** What this player's client was sent: blocks, entities, sounds, particles and messages. */
    public ClientView getClient() {
        return client;
    }

    public ServerPlayer getHandle() {
        return handle;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /** A permission set on the player wins; otherwise the default plugin.yml gives it (non-op). */
    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : Bukkit.getPluginManager().isDefaultPermission(permission);
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    @Override
    public void sendMessage(Component message) {
        client.receiveMessage(message);
    }

    public int getViewDistance() {
        return client.viewDistance();
    }

    /** The round trip to the client in milliseconds; the stand-in has no network, so a console line sets it. */
    public int getPing() {
        return ping;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    /** The stand-in has no physics: players only move by teleport, so they have no velocity. */
    public Vector getVelocity() {
        return new Vector(0, 0, 0);
    }

    /** Other entities whose position lies within the given distances on each axis. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        Location here = getLocation();
        for (Entity entity : getWorld().getEntities()) {
            if (entity != this && Math.abs(entity.getX() - here.getX()) <= x
                    && Math.abs(entity.getY() - here.getY()) <= y && Math.abs(entity.getZ() - here.getZ()) <= z) {
                nearby.add(entity);
            }
        }
        return nearby;
    }

    /** The client forgets the entity until every plugin that hid it shows it again. */
    public void hideEntity(Plugin plugin, Entity entity) {
        hiddenBy.computeIfAbsent(entity.getEntityId(), id -> ConcurrentHashMap.newKeySet()).add(plugin);
        client.forgetEntity(entity.getEntityId());
    }

    /** Sends the spawn again, through the packet listeners, once no plugin hides the entity. */
    public void showEntity(Plugin plugin, Entity entity) {
        Set<Plugin> plugins = hiddenBy.get(entity.getEntityId());
        if (plugins == null || !plugins.remove(plugin)) {
            return;
        }
        if (plugins.isEmpty()) {
            hiddenBy.remove(entity.getEntityId());
            if (entity.isValid() && entity.getWorld() == getWorld()) {
                sendSpawn(entity);
            }
        }
    }

    public boolean canSee(Entity entity) {
        return !hiddenBy.containsKey(entity.getEntityId());
    }

    /** Sends the entity's spawn packet unless a plugin hides it from this player. */
    public void sendSpawn(Entity entity) {
        if (canSee(entity)) {
            client.send(new WrapperPlayServerSpawnEntity(entity.getEntityId(),
                    new Vector3d(entity.getX(), entity.getY(), entity.getZ())));
        }
    }

    /** One multi-block-change packet for each chunk section the changes fall in. */
    public void sendMultiBlockChange(Map<Location, BlockData> changes) {
        Map<List<Integer>, List<EncodedBlock>> bySection = new HashMap<>();
        for (Map.Entry<Location, BlockData> change : changes.entrySet()) {
            Location at = change.getKey();
            int id = ClientView.stateId(change.getValue().getMaterial());
            bySection.computeIfAbsent(List.of(at.getBlockX() >> 4, at.getBlockY() >> 4, at.getBlockZ() >> 4), key -> new ArrayList<>())
                    .add(new EncodedBlock(id, at.getBlockX(), at.getBlockY(), at.getBlockZ()));
        }
        for (Map.Entry<List<Integer>, List<EncodedBlock>> section : bySection.entrySet()) {
            client.send(new WrapperPlayServerMultiBlockChange(section.getValue().toArray(new EncodedBlock[0])));
        }
    }
}
