// Stand-in for Bukkit's BlockBreakEvent: a player's change to one block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockBreakEvent extends BlockEvent implements Cancellable {
    public BlockBreakEvent(Block block) {
        super(block);
    }
}
