// Stand-in for Bukkit's Cancellable: listeners with ignoreCancelled skip a cancelled event.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancelled);
}
