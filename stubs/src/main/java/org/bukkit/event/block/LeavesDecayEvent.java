// Stand-in for Bukkit's LeavesDecayEvent, fired by tests through the plugin manager.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class LeavesDecayEvent extends BlockEvent implements Cancellable {
    public LeavesDecayEvent(Block block) {
        super(block);
    }
}
