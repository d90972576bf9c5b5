// Stand-in for Bukkit's BlockFormEvent: declared for the plugin's listener; the stand-in server never fires it.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockFormEvent extends BlockEvent implements Cancellable {
    public BlockFormEvent(Block block) {
        super(block);
    }
}
