// Stand-in for Bukkit's EntityChangeBlockEvent, fired by tests through the plugin manager.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityChangeBlockEvent extends Event implements Cancellable {
    private final Entity entity;
    private final Block block;

    public EntityChangeBlockEvent(Entity entity, Block block) {
        this.entity = entity;
        this.block = block;
    }

    public Entity getEntity() {
        return entity;
    }

    public Block getBlock() {
        return block;
    }
}
