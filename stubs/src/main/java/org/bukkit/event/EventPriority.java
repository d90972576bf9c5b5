// Stand-in for Bukkit's handler priorities, the ones the plugin uses; NORMAL runs before MONITOR.
package org.bukkit.event;

public enum EventPriority {
    NORMAL, MONITOR
}
