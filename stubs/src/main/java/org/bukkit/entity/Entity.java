// Stand-in for Bukkit's Entity: a sized body at a location in a stand-in world.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int entityId = NEXT_ID.getAndIncrement();
    private final UUID uniqueId;
    private final EntityType type;
    private volatile Location location;
    private volatile boolean invisible;

    public Entity(EntityType type, UUID uniqueId, Location location) {
        this.type = type;
        this.uniqueId = uniqueId;
        this.location = location.clone();
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public double getX() {
        return location.getX();
    }

    public double getY() {
        return location.getY();
    }

    public double getZ() {
        return location.getZ();
    }

    public double getWidth() {
        return type.width();
    }

    public double getHeight() {
        return type.height();
    }

    /** The box centred on the feet position, as wide as the type and as tall. */
    public BoundingBox getBoundingBox() {
        double half = getWidth() / 2;
        return new BoundingBox(getX() - half, getY(), getZ() - half, getX() + half, getY() + getHeight(), getZ() + half);
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isVisibleByDefault() {
        return true;
    }

    /** An entity is valid while its world holds it; a player who quit is not. */
    public boolean isValid() {
        return getWorld().getEntities().contains(this);
    }

    /** Moves the entity, to another world too; no event fires. */
    public void setLocation(Location location) {
        if (location.getWorld() != getWorld()) {
            getWorld().removeEntity(this);
            location.getWorld().addEntity(this);
        }
        this.location = location.clone();
    }

    /** Folia's per-entity scheduler; the stand-in server is not Folia, so the plugin never asks. */
    public EntityScheduler getScheduler() {
        throw new UnsupportedOperationException("the stand-in server is not Folia");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Entity entity && entity.entityId == entityId;
    }

    @Override
    public int hashCode() {
        return entityId;
    }
}
