// Stand-in for Bukkit's EntityExplodeEvent: the blocks an exploding entity is about to destroy.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityExplodeEvent extends Event implements Cancellable {
    private final Entity entity;
    private final List<Block> blocks;

    public EntityExplodeEvent(Entity entity, List<Block> blocks) {
        this.entity = entity;
        this.blocks = blocks;
    }

    public Entity getEntity() {
        return entity;
    }

    public List<Block> blockList() {
        return blocks;
    }
}
