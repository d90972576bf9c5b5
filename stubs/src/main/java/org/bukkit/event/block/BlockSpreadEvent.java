// Stand-in for Bukkit's BlockSpreadEvent: declared for the plugin's listener; the stand-in server never fires it.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockSpreadEvent extends BlockEvent implements Cancellable {
    public BlockSpreadEvent(Block block) {
        super(block);
    }
}
