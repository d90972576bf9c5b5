// Stand-in for Bukkit's LeavesDecayEvent: declared for the plugin's listener; the stand-in server never fires it.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class LeavesDecayEvent extends BlockEvent implements Cancellable {
    public LeavesDecayEvent(Block block) {
        super(block);
    }
}
