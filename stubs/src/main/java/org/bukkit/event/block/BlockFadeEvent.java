// Stand-in for Bukkit's BlockFadeEvent: declared for the plugin's listener; the stand-in server never fires it.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockFadeEvent extends BlockEvent implements Cancellable {
    public BlockFadeEvent(Block block) {
        super(block);
    }
}
