// Stand-in for Bukkit's BlockGrowEvent, fired by tests through the plugin manager.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockGrowEvent extends BlockEvent implements Cancellable {
    public BlockGrowEvent(Block block) {
        super(block);
    }
}
