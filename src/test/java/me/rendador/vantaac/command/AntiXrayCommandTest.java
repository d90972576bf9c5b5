package me.rendador.vantaac.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import me.rendador.standin.StandInServer;
import me.rendador.vantaac.PluginHarness;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AntiXrayCommandTest {

    /**
     * The exact lines printed for the bare command and for an unknown subcommand, prefix included.
     */
    private static final List<String> HELP = List.of("VANTAAC » Commands:",
            "/vantaac reload - reload config.yml and messages.yml", "/vantaac on - enable anti-xray",
            "/vantaac off - disable anti-xray", "/vantaac debug <player> - show a player's state");

    @TempDir
    Path folder;

    private PluginHarness harness;
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        harness = PluginHarness.start(folder);
        server = harness.server;
    }

    @AfterEach
    void stop() {
        harness.close();
    }

    /** What the console is told while the command line runs. */
    private List<String> console(String line) {
        // The message count taken before dispatch lets the returned sublist hold only what this
        // command printed.
        int before = server.getConsoleSender().messages().size();
        server.dispatchCommand(server.getConsoleSender(), line);
        List<String> messages = server.getConsoleSender().messages();
        return messages.subList(before, messages.size());
    }

    private static List<String> told(Player player, Runnable action) {
        int before = player.getClient().messages().size();
        action.run();
        List<String> messages = player.getClient().messages();
        return messages.subList(before, messages.size());
    }

    @Test
    void consoleGetsHelpDebugReloadAndSwitchesAntiXray() {
        assertEquals(HELP, console("vantaac"));
        Player steve = harness.join("Steve", 0, 64, 0, 0, 0);
        // Debug is checked only once masking has begun and anti-xray reports more than one debug
        // line, so the indexed-chunks and anti-freecam lines can appear.
        harness.await("Steve masked and scanned", () -> harness.plugin.getVisibilityService().isMasking(steve.getUniqueId())
                && harness.plugin.getAntiXrayManager().getDebugInfo(steve).length > 1);

        List<String> debug = console("vantaac debug Steve");
        assertEquals("VANTAAC » Debug information for Steve:", debug.get(0));
        assertTrue(debug.stream().anyMatch(line -> line.startsWith("- Indexed chunks: ")), debug::toString);
        assertTrue(debug.stream().anyMatch(line -> line.startsWith("VANTAAC » Anti-freecam: masking=true")), debug::toString);

        assertEquals(List.of("VANTAAC » Configuration reloaded."), console("vantaac reload"));
        assertTrue(harness.logs().stream().filter(line -> line.startsWith("Config reloaded!")).count() >= 2);

        assertEquals(List.of("VANTAAC » Anti-Xray disabled."), console("vantaac off"));
        assertFalse(harness.plugin.getAntiXrayModule().isEnabled());
        assertEquals(List.of("VANTAAC » Anti-Xray enabled."), console("vantaac on"));
        assertTrue(harness.plugin.getAntiXrayModule().isEnabled());
    }

    @Test
    void debugWithoutANameShowsUsageAndAnUnknownNameIsNotFound() {
        assertEquals(List.of("VANTAAC » Usage: /vantaac debug <player>"), console("vantaac debug"));
        assertEquals(List.of("VANTAAC » Player Nobody is not online."), console("vantaac debug Nobody"));
    }

    @Test
    void aPlayerWithoutAdminIsRefusedByTheServerAndByTheExecutor() {
        Player steve = harness.join("Steve", 0, 64, 0, 0, 0);
        // Steve has no vantaac.admin, so the server refuses this dispatch and anti-xray stays on.
        server.dispatchCommand(steve, "vantaac off");
        assertTrue(harness.plugin.getAntiXrayModule().isEnabled());

        PluginCommand command = server.getPluginManager().getCommand("vantaac");
        // Calling the executor directly skips the server's permission check, so this refusal comes
        // from the executor itself.
        assertEquals(List.of("VANTAAC » You do not have permission to do that."),
                told(steve, () -> command.getExecutor().onCommand(steve, command, "vantaac", new String[] {"off"})));
        assertTrue(harness.plugin.getAntiXrayModule().isEnabled());
    }

    @Test
    void aPlayersSecondCommandWithinTheCooldownIsRefusedButTheConsoleIsNot() {
        Player steve = harness.join("Steve", 0, 64, 0, 0, 0);
        // With admin granted, the first command succeeds, and the cooldown starts from it.
        steve.setPermission("vantaac.admin", true);
        assertEquals(HELP, told(steve, () -> server.dispatchCommand(steve, "vantaac")));
        // The second command follows at once, inside the cooldown, and is refused without
        // switching anti-xray off.
        assertEquals(List.of("VANTAAC » Please wait a moment before using this command again."),
                told(steve, () -> server.dispatchCommand(steve, "vantaac off")));
        assertTrue(harness.plugin.getAntiXrayModule().isEnabled());

        // The console has no cooldown, and an unknown subcommand falls back to the help.
        assertEquals(HELP, console("vantaac"));
        assertEquals(HELP, console("vantaac unknown"));
    }

    @Test
    void tabCompletionOffersSubcommandsAndOnlineNamesToAdminsOnly() {
        Player steve = harness.join("Steve", 0, 64, 0, 0, 0);
        PluginCommand command = server.getPluginManager().getCommand("vantaac");
        CommandSender console = server.getConsoleSender();
        // An empty argument lists every subcommand, "OF" matches off regardless of case, debug's
        // second argument completes online names by prefix ("st" gives Steve), and reload takes no
        // further argument.
        assertEquals(List.of("reload", "on", "off", "debug"), command.tabComplete(console, "vantaac", new String[] {""}));
        assertEquals(List.of("off"), command.tabComplete(console, "vantaac", new String[] {"OF"}));
        assertEquals(List.of("Steve"), command.tabComplete(console, "vantaac", new String[] {"debug", "st"}));
        assertEquals(List.of(), command.tabComplete(console, "vantaac", new String[] {"reload", ""}));
        // Steve lacks admin, so even an empty argument gets nothing. If the executor were of
        // another type, the expression would yield null and the assertion would fail.
        assertEquals(List.of(), command.getExecutor() instanceof AntiXrayCommand executor
                ? executor.onTabComplete(steve, command, "vantaac", new String[] {""}) : null);
    }
}
