// Stand-in for Bukkit's PluginCommand: a plugin.yml command with its permission, executor and tab completer.
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private final String permission;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, Plugin owner, String permission) {
        super(name);
        this.owner = owner;
        this.permission = permission;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /** A sender without the command's permission is refused before the executor runs. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled plugin or an unset executor gives false here. Bukkit throws CommandException
        // for the first and starts each command with its owning plugin as executor.
        if (!owner.isEnabled() || executor == null) {
            return false;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage(Component.text("You do not have permission to use /" + getName() + "."));
            return true;
        }
        return executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (tabCompleter == null || (permission != null && !sender.hasPermission(permission))) {
            return List.of();
        }
        return tabCompleter.onTabComplete(sender, this, alias, args);
    }
}
