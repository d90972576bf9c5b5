// Stand-in for Bukkit's CommandSender.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

/**
 * Declares only a few of Bukkit's CommandSender methods.
 */
public interface CommandSender {
    String getName();

    boolean hasPermission(String permission);

    void sendMessage(Component message);
}
