// Stand-in for Bukkit's BlockPistonRetractEvent: declared for the plugin's listener; the stand-in server never fires it.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockPistonRetractEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;

    public BlockPistonRetractEvent(Block piston, List<Block> blocks) {
        super(piston);
        this.blocks = blocks;
    }

    public List<Block> getBlocks() {
        return blocks;
    }
}
