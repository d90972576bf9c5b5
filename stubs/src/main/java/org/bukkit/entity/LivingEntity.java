// Stand-in for Bukkit's LivingEntity: an entity with eyes.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class LivingEntity extends Entity {
    public LivingEntity(EntityType type, UUID uniqueId, Location location) {
        super(type, uniqueId, location);
    }

    /**
     * Fixed per type; Bukkit's follows pose.
     */
    public double getEyeHeight() {
        return getType().eyeHeight();
    }

    public Location getEyeLocation() {
        return getLocation().add(0, getEyeHeight(), 0);
    }
}
