/*
 * Handles the admin command that reloads configuration, switches the anti-xray module on or off
 * and prints per-player debug state, and offers tab completion for those subcommands. onCommand
 * checks the "vantaac.admin" permission first, then a per-player cooldown kept in a concurrent map
 * keyed by UUID, and only then dispatches on the first argument, case-insensitively. Console and
 * other non-player senders skip the cooldown entirely. Each reply goes through MessageManager
 * components, and the on, off and reload replies are sent even when the module, manager or service
 * they touch is absent.
 */
package me.rendador.vantaac.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.rendador.vantaac.VantaACPlugin;
import me.rendador.vantaac.manager.AntiXrayManager;
import me.rendador.vantaac.module.AntiEspModule;
import me.rendador.vantaac.util.MessageManager;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class AntiXrayCommand implements CommandExecutor, TabCompleter {

    /**
     * Minimum gap between accepted commands from one player, for example a command at t=1000 ms
     * blocks the next until t=2500 ms, since 2499-1000=1499 is still below 1500.
     */
    private static final long COOLDOWN_MILLIS = 1500;

    private final VantaACPlugin plugin;
    private final MessageManager messages;

    /**
     * Epoch milliseconds of each player's last accepted command, written only by markCommand and
     * read only by isOnCooldown.
     */
    private final Map<UUID, Long> lastCommandBySender = new ConcurrentHashMap<>();

    public AntiXrayCommand(VantaACPlugin plugin) {
        this.plugin = plugin;
        this.messages = plugin.getMessageManager();
    }

    /**
     * True only for a player with a recorded time less than COOLDOWN_MILLIS ago; a player with no
     * entry, or any non-player sender, is never throttled.
     */
    private boolean isOnCooldown(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            return false;
        }

        Long last = lastCommandBySender.get(player.getUniqueId());
        return last != null && (System.currentTimeMillis() - last) < COOLDOWN_MILLIS;
    }

    /**
     * Records a time only for players, matching the player-only check in isOnCooldown.
     */
    private void markCommand(CommandSender sender) {
        if (sender instanceof Player player) {
            lastCommandBySender.put(player.getUniqueId(), System.currentTimeMillis());
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked before the cooldown, so a denied sender neither hits nor starts a
        // cooldown.
        if (!sender.hasPermission("vantaac.admin")) {
            sender.sendMessage(messages.getComponent("vantaac.no-permission"));
            return true;
        }

        // A rejected attempt does not call markCommand, so repeating the command during the
        // cooldown does not extend it.
        if (isOnCooldown(sender)) {
            sender.sendMessage(messages.getComponent("vantaac.cooldown"));
            return true;
        }

        // A bare command still counts as accepted and starts the cooldown.
        if (args.length == 0) {
            markCommand(sender);
            sendUsage(sender);
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                markCommand(sender);
                reload(sender);
                return true;
            }
            case "on" -> {
                markCommand(sender);

                // The enabled reply is sent whether or not the module exists, so it does not by
                // itself confirm a state change.
                if (plugin.getAntiXrayModule() != null) {
                    plugin.getAntiXrayModule().setEnabled(true);
                }

                sender.sendMessage(messages.getComponent("vantaac.enabled"));
                return true;
            }
            case "off" -> {
                markCommand(sender);

                if (plugin.getAntiXrayModule() != null) {
                    plugin.getAntiXrayModule().setEnabled(false);
                }

                sender.sendMessage(messages.getComponent("vantaac.disabled"));
                return true;
            }
            case "debug" -> {
                // The cooldown is marked before argument checks, so a missing argument or unknown
                // player name still starts it.
                markCommand(sender);

                if (args.length < 2) {
                    sender.sendMessage(messages.getComponent("vantaac.usage-debug"));
                    return true;
                }

                // Only online players resolve; a null result reports the name exactly as typed.
                Player target = Bukkit.getPlayer(args[1]);

                if (target == null) {
                    sender.sendMessage(messages.getComponent("vantaac.player-not-found", "player", args[1]));
                    return true;
                }

                sendDebug(sender, target);
                return true;
            }
            default -> {
                markCommand(sender);
                sendUsage(sender);
                return true;
            }
        }
    }

    /**
     * clearIndex runs before reindexLoadedTerrain, so the rebuilt index starts empty instead of
     * keeping entries from before the reload; the confirmation is fetched after messages.reload,
     * so it uses the new message set.
     */
    private void reload(CommandSender sender) {
        plugin.getDsConfig().reload();
        messages.reload();

        if(plugin.getAntifreecamConfig() != null) {
            plugin.getAntifreecamConfig().reload();
        }

        AntiXrayManager manager = plugin.getAntiXrayManager();
        if (manager != null) {
            manager.clearIndex();
            manager.reindexLoadedTerrain();
        }

        if (plugin.getVisibilityService() != null) {
            plugin.getVisibilityService().applyReload(Bukkit.getOnlinePlayers());
        }

        sender.sendMessage(messages.getComponent("vantaac.reloaded"));
    }

    /**
     * The header is always sent; with no manager only the not-loaded line follows and the AntiESP
     * and antifreecam sections are skipped as well.
     */
    private void sendDebug(CommandSender sender, Player target) {
        AntiXrayManager manager = plugin.getAntiXrayManager();

        sender.sendMessage(messages.getComponent("debug.header", "player", target.getName()));

        if (manager == null) {
            sender.sendMessage(messages.getComponent("debug.line", "line", "Anti-Xray module is not loaded."));
            return;
        }

        for (String line : manager.getDebugInfo(target)) {
            sender.sendMessage(messages.getRawComponent("debug.line", "line", line));
        }

        AntiEspModule espModule = plugin.getAntiEspModule();
        if (espModule != null && espModule.getManager() != null) {
            sender.sendMessage(messages.getRawComponent("debug.line", "line", "AntiESP hidden entities: " + espModule.getManager().hiddenEntityCount(target.getUniqueId())));
        }

        // The antifreecam summary needs both the visibility service and its config, and the
        // refresh scheduler lines are printed only inside that block.
        if(plugin.getVisibilityService() != null && plugin.getAntifreecamConfig() != null) {
            UUID playerId = target.getUniqueId();
            sender.sendMessage(messages.getComponent(
                    "debug.antifreecam",
                    "masking", String.valueOf(plugin.getVisibilityService().isMasking(playerId)),
                    "enabled", String.valueOf(plugin.getAntifreecamConfig().current().enabled()),
                    "trackers", String.valueOf(plugin.getVisibilityService().trackedPlayerCount()),
                    "y", String.valueOf(plugin.getVisibilityService().blockY(playerId))
            ));

            if(plugin.getRefreshScheduler() != null) {
                for(String line : plugin.getRefreshScheduler().describe()) {
                    sender.sendMessage(messages.getRawComponent("debug.line", "line", line));
                }
            }
        }
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(messages.getComponent("help.header"));
        sender.sendMessage(messages.getRawComponent("help.reload"));
        sender.sendMessage(messages.getRawComponent("help.on"));
        sender.sendMessage(messages.getRawComponent("help.off"));
        sender.sendMessage(messages.getRawComponent("help.debug"));
    }

    @Override
    public @NotNull List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Non-admins get no suggestions, matching the permission check in onCommand.
        if (!sender.hasPermission("vantaac.admin")) {
            return Collections.emptyList();
        }

        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            // Matching is by lowercase prefix, so "O" becomes "o" and suggests "on" and "off", and
            // an empty argument suggests all four.
            String input = args[0].toLowerCase(Locale.ROOT);

            for (String sub : List.of("reload", "on", "off", "debug")) {
                if (sub.startsWith(input)) {
                    completions.add(sub);
                }
            }

            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("debug")) {
            List<String> completions = new ArrayList<>();
            String input = args[1].toLowerCase(Locale.ROOT);

            for (var player : Bukkit.getOnlinePlayers()) {
                // Names are compared lowercased but suggested with their real casing, so "st"
                // offers "Steve".
                if (player.getName().toLowerCase(Locale.ROOT).startsWith(input)) {
                    completions.add(player.getName());
                }
            }

            return completions;
        }

        return Collections.emptyList();
    }
}
