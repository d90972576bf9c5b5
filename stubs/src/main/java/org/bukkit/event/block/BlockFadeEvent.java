// Stand-in for Bukkit's BlockFadeEvent, fired by tests through the plugin manager.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockFadeEvent extends BlockEvent implements Cancellable {
    public BlockFadeEvent(Block block) {
        super(block);
    }
}
