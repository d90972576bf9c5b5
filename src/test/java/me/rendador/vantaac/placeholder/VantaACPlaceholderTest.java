/*
 * Starts the plugin in a harness on a temporary folder and checks its PlaceholderAPI expansion:
 * once a joined player is masked, each placeholder resolves against that player, an unknown key is
 * left as written, key case is ignored, and a null player gives an empty string. A second harness
 * start checks that the plugin still enables while no log line mentions PlaceholderAPI.
 */
package me.rendador.vantaac.placeholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.clip.placeholderapi.PlaceholderAPI;
import me.rendador.vantaac.PluginHarness;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VantaACPlaceholderTest {

    private static final String ALL = "%vantaac_status% %vantaac_hidey% %vantaac_masking% %vantaac_admin%"
            + " %vantaac_bypass% %vantaac_ping% %vantaac_nope%";

    @TempDir
    Path folder;

    @Test
    void placeholdersResolveForAPlayerAndAnUnknownKeyStaysAsWritten() throws Exception {
        try (PluginHarness harness = PluginHarness.start(folder)) {
            assertTrue(harness.logs().contains("PlaceholderAPI integration enabled."), harness.logs()::toString);
            Player steve = harness.join("Steve", 0, 100, 0, 0, 0);
            // Waiting for masking matters, because the expected line reads masking as true.
            harness.await("Steve masked", () -> harness.plugin.getVisibilityService().isMasking(steve.getUniqueId()));

            assertEquals("ENABLED 30 true false false 0 %vantaac_nope%", PlaceholderAPI.setPlaceholders(steve, ALL));
            // Admin reads false in the line above, and granting this permission turns it to true.
            steve.setPermission("vantaac.admin", true);
            assertEquals("true", PlaceholderAPI.setPlaceholders(steve, "%vantaac_ADMIN%"));
            assertEquals("", PlaceholderAPI.setPlaceholders(null, "%vantaac_status%"));
        }
    }

    @Test
    void withoutPlaceholderApiNothingIsRegisteredOrWarned() throws Exception {
        try (PluginHarness harness = PluginHarness.start(folder, true, false)) {
            assertTrue(harness.plugin.isEnabled());
            assertTrue(harness.logs().stream().noneMatch(line -> line.contains("PlaceholderAPI")), harness.logs()::toString);
        }
    }
}
