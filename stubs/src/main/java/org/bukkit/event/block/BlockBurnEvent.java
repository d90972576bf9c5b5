// Stand-in for Bukkit's BlockBurnEvent, fired by tests through the plugin manager.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockBurnEvent extends BlockEvent implements Cancellable {
    public BlockBurnEvent(Block block) {
        super(block);
    }
}
