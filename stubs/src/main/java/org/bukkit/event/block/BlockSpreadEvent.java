// Stand-in for Bukkit's BlockSpreadEvent, fired by tests through the plugin manager.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockSpreadEvent extends BlockEvent implements Cancellable {
    public BlockSpreadEvent(Block block) {
        super(block);
    }
}
