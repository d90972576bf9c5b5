// Stand-in for Bukkit's BlockGrowEvent: declared for the plugin's listener; the stand-in server never fires it.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockGrowEvent extends BlockEvent implements Cancellable {
    public BlockGrowEvent(Block block) {
        super(block);
    }
}
