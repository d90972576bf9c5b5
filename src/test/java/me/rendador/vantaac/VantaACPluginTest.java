/*
 * Starts the plugin in a fresh temporary folder and checks that it comes up enabled, with both of
 * its files written, its console banner and its startup log lines. It then closes the harness and
 * checks that the plugin is disabled and logged so.
 */
package me.rendador.vantaac;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VantaACPluginTest {

    @TempDir
    Path folder;

    @Test
    void enablesWithItsFilesAndBannerAndDisablesAtStop() throws Exception {
        PluginHarness harness = PluginHarness.start(folder);
        assertTrue(harness.plugin.isEnabled());
        assertTrue(Files.isRegularFile(folder.resolve("plugins/VantaAC/config.yml")));
        assertTrue(Files.isRegularFile(folder.resolve("plugins/VantaAC/messages.yml")));
        assertTrue(harness.server.getConsoleSender().messages().contains("Anti-Xray, Anti-ESP and Anti-Freecam"));
        assertTrue(harness.logs().contains("VantaAC running on Minecraft 1.21.4 (supported)"));
        assertTrue(harness.logs().contains("VantaAC has been enabled!"));

        // close stops the server before it removes the log handler, so the disable message is
        // still captured, and logs() still reads it afterwards.
        harness.close();
        assertFalse(harness.plugin.isEnabled());
        assertTrue(harness.logs().contains("VantaAC has been disabled!"));
    }
}
