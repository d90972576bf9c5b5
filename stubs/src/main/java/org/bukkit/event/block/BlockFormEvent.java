// Stand-in for Bukkit's BlockFormEvent, fired by tests through the plugin manager.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockFormEvent extends BlockEvent implements Cancellable {
    public BlockFormEvent(Block block) {
        super(block);
    }
}
