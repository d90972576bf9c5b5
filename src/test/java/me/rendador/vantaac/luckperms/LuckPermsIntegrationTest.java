/*
 * Checks that vantaac.bypass lifts all three protections for a player at once: terrain masking,
 * entity hiding and anti-xray tracking. With LuckPerms present, the node is read from LuckPerms
 * data, and a plain Bukkit permission alone changes nothing. Without LuckPerms, the Bukkit
 * permission decides. A LuckPerms plugin without a registered API is logged as a warning, and the
 * plugin still enables.
 */
package me.rendador.vantaac.luckperms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.rendador.standin.LuckPermsStandIn;
import me.rendador.standin.StandInPlugin;
import me.rendador.vantaac.PluginHarness;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LuckPermsIntegrationTest {

    @TempDir
    Path folder;

    private Player steve;
    private Entity zombie;

    /** Steve high up: masked, Y 12 sent as the fill, a zombie buried at Y 40 hidden, anti-xray scanning him. */
    private void maskedSteve(PluginHarness harness) {
        // A zombie inside the terrain at Y 40 gives anti-ESP something to hide from Steve, who
        // joins at Y 100.
        zombie = harness.server.spawn(harness.overworld(), EntityType.ZOMBIE, 8.5, 40, 0.5, false);
        steve = harness.join("Steve", 0, 100, 0, 0, 0);
        // All three protections must be active before bypass is tested: the fill at Y 12,
        // anti-xray's debug lines and the withheld zombie.
        harness.await("Steve masked and scanned", () -> "deepslate".equals(PluginHarness.seen(steve, 0, 12, 0))
                && harness.plugin.getAntiXrayManager().getDebugInfo(steve).length > 1
                && !steve.getClient().seenEntities().contains(zombie.getEntityId()));
    }

    /** Anti-freecam unmasks the terrain, anti-ESP shows the zombie and anti-xray drops its tracking (reveals all). */
    private boolean revealed(PluginHarness harness) {
        return !harness.plugin.getVisibilityService().isMasking(steve.getUniqueId())
                && "stone".equals(PluginHarness.seen(steve, 0, 12, 0))
                && steve.getClient().seenEntities().contains(zombie.getEntityId())
                && harness.plugin.getAntiXrayManager().getDebugInfo(steve).length == 1;
    }

    @Test
    void bypassInLuckPermsDataRevealsToAllThreeButTheBukkitPermissionAloneDoesNot() throws Exception {
        try (PluginHarness harness = PluginHarness.start(folder)) {
            maskedSteve(harness);
            steve.setPermission("vantaac.bypass", true);
            // Forty ticks with only the Bukkit permission, after which every protection must still
            // hold.
            harness.ticks(40);
            assertTrue(harness.plugin.getVisibilityService().isMasking(steve.getUniqueId()));
            assertEquals("deepslate", PluginHarness.seen(steve, 0, 12, 0));
            assertFalse(steve.getClient().seenEntities().contains(zombie.getEntityId()));

            // The Bukkit permission is cleared first, so only the LuckPerms node can explain the
            // reveal.
            steve.setPermission("vantaac.bypass", false);
            ((LuckPermsStandIn) harness.server.getPluginManager().getPlugin("LuckPerms"))
                    .set(steve.getUniqueId(), "vantaac.bypass", true);
            // Anti-xray caches the check for 1000 ms, hence more ticks than await gives.
            assertTrue(harness.server.tickUntil(() -> revealed(harness), 1000));
        }
    }

    @Test
    void withoutLuckPermsTheBukkitPermissionDecides() throws Exception {
        // Started without LuckPerms, so the Bukkit permission set below is the one consulted.
        try (PluginHarness harness = PluginHarness.start(folder, false, true)) {
            maskedSteve(harness);
            steve.setPermission("vantaac.bypass", true);
            assertTrue(harness.server.tickUntil(() -> revealed(harness), 1000));
        }
    }

    @Test
    void luckPermsWithoutItsApiIsWarnedAboutAndThePluginStillEnables() throws Exception {
        // A bare plugin named LuckPerms is added: it is found installed, but no API is registered.
        try (PluginHarness harness = PluginHarness.start(folder, false, true,
                server -> server.addPlugin(new StandInPlugin(server, "LuckPerms")))) {
            assertTrue(harness.plugin.isEnabled());
            assertTrue(harness.logs().contains("LuckPerms is installed but its API is unavailable: the LuckPerms API is not registered"),
                    harness.logs()::toString);
        }
    }
}
