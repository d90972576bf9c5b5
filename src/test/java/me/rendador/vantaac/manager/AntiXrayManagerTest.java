package me.rendador.vantaac.manager;

import static me.rendador.vantaac.PluginHarness.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import me.rendador.standin.LuckPermsStandIn;
import me.rendador.vantaac.PluginHarness;
import me.rendador.vantaac.module.AntiXrayModule;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AntiXrayManagerTest {

    private static final String ORE = "deepslate_diamond_ore";

    @TempDir
    Path folder;

    private PluginHarness harness;

    @AfterEach
    void stop() {
        if (harness != null) {
            harness.close();
        }
    }

    /**
     * The console scenario: Steve stands in a cave facing the ore in its east wall (7 -13 -4),
     * while another ore is buried east of him (10 -14 0).
     */
    private Player cave() throws Exception {
        Player steve = caveJoined();
        settled(steve, () -> true);
        return steve;
    }

    /** Steve and the two ores of the cave, before anything is indexed. */
    private Player caveJoined() throws Exception {
        harness = PluginHarness.start(folder);
        World world = harness.overworld();
        harness.server.fill(world, -6, -16, -6, 6, -12, 6, Material.AIR);
        harness.server.setBlock(world, 7, -13, -4, Material.DEEPSLATE_DIAMOND_ORE);
        harness.server.setBlock(world, 10, -14, 0, Material.DEEPSLATE_DIAMOND_ORE);
        return harness.join("Steve", 0, -14, 0, -90, 0);
    }

    /** Awaits the condition together with every chunk indexed, every refresh sent and the wall ore real to the player. */
    private void settled(Player player, BooleanSupplier condition) {
        harness.await("the cave settled", () -> harness.plugin.getAntiXrayManager().getChunkMapSize() == 81
                && harness.plugin.getRefreshScheduler().pendingCount() == 0
                && ORE.equals(seen(player, 7, -13, -4)) && condition.getAsBoolean());
    }

    @Test
    void buriedOreIsSentAsFillerUntilTheWayToItIsDug() throws Exception {
        Player steve = cave();
        assertEquals("air", seen(steve, 5, -14, 0));
        assertEquals("deepslate", seen(steve, 10, -14, 0));

        for (int x = 7; x <= 9; x++) {
            harness.server.breakBlock(steve, x, -14, 0);
        }
        harness.await("the dug-out ore revealed", () -> ORE.equals(seen(steve, 10, -14, 0)));

        // Once mined, the ore is forgotten after the buffer scans without a filler in its place.
        harness.server.breakBlock(steve, 10, -14, 0);
        assertTrue(harness.server.tickUntil(() -> List.of(harness.plugin.getAntiXrayManager().getDebugInfo(steve))
                .contains("Visible blocks: 1"), 2000), "the mined ore forgotten");
        harness.ticks(2);
        assertEquals("air", seen(steve, 10, -14, 0));
    }

    @Test
    void aBlockChangedBeforeItsChunkIsIndexedLeavesTheChunkToBeIndexedWhole() throws Exception {
        Player steve = caveJoined();
        // The chunks load on this tick and are indexed on the next, after the dirty block is handled.
        harness.ticks(1);
        harness.server.breakBlock(steve, 8, -14, -10);
        settled(steve, () -> true);
    }

    @Test
    void aModuleDisabledAndEnabledAgainFeedsOnlyItsNewManager() throws Exception {
        harness = PluginHarness.start(folder);
        AntiXrayModule module = harness.plugin.getAntiXrayModule();
        AntiXrayManager old = module.getManager();
        module.onDisable();
        module.onEnable();
        harness.join("Steve", 0, -14, 0, -90, 0);
        harness.await("the new manager's index", () -> module.getManager().getChunkMapSize() == 81);
        harness.ticks(20);
        assertEquals(0, old.getChunkMapSize());
    }

    @Test
    void oreOutOfSightStaysRealForTheBufferScansThenTurnsToFiller() throws Exception {
        Player steve = cave();
        harness.server.teleport(steve, new Location(harness.overworld(), 0, -14, 0, 90, 0));

        harness.await("a missed scan buffered", () -> List.of(harness.plugin.getAntiXrayManager().getDebugInfo(steve))
                .contains("Visibility buffer entries: 1"));
        assertEquals(ORE, seen(steve, 7, -13, -4));
        // Standing still, a scan runs about once a second, so three take longer than 400 ticks may.
        assertTrue(harness.server.tickUntil(() -> "deepslate".equals(seen(steve, 7, -13, -4)), 2000), "hidden after the buffer");
    }

    @Test
    void blockChangesShowAHiddenOreAsFillerButThePlacerHisOre() throws Exception {
        Player steve = cave();
        Player alex = harness.join("Alex", 0, -14, 0, -90, 0);
        settled(alex, () -> true);
        // Setting the buried ore again sends its block change, which Steve, who cannot see it, gets as the filler.
        harness.server.setBlock(harness.overworld(), 10, -14, 0, Material.DEEPSLATE_DIAMOND_ORE);
        harness.ticks(1);
        assertEquals("deepslate", seen(steve, 10, -14, 0));

        // Steve places an ore inside the rock: he gets his own update at once, Alex the tick's broadcast,
        // by which time the index holds the ore and only Steve counts as seeing it.
        harness.server.placeBlock(steve, 8, -14, 3, Material.DIAMOND_ORE);
        assertEquals("diamond_ore", seen(steve, 8, -14, 3));
        harness.ticks(1);
        assertEquals("deepslate", seen(alex, 8, -14, 3));
        assertEquals("diamond_ore", seen(steve, 8, -14, 3));

        // A multi-block change is rewritten only where it would show Steve a hidden ore.
        World world = harness.overworld();
        steve.sendMultiBlockChange(Map.of(new Location(world, 10, -14, 0), Material.DEEPSLATE_DIAMOND_ORE.createBlockData(),
                new Location(world, 5, -14, 0), Material.STONE.createBlockData()));
        assertEquals("deepslate", seen(steve, 10, -14, 0));
        assertEquals("stone", seen(steve, 5, -14, 0));
    }

    @Test
    void offRevealsEveryProtectedBlockAndOnHidesThemAgain() throws Exception {
        Player steve = cave();
        harness.server.dispatchCommand(harness.server.getConsoleSender(), "vantaac off");
        harness.await("the buried ore revealed", () -> ORE.equals(seen(steve, 10, -14, 0)));

        harness.server.dispatchCommand(harness.server.getConsoleSender(), "vantaac on");
        settled(steve, () -> "deepslate".equals(seen(steve, 10, -14, 0)));
    }

    /** y-threshold 10 protects only below Y 10; Alex bypasses by Bukkit permission (no LuckPerms); the nether is not enabled. */
    @Test
    void oresFromTheYThresholdUpToBypassersAndInDisabledWorldsAreSentReal() throws Exception {
        harness = PluginHarness.start(folder, false, true, "y-threshold: 0 => y-threshold: 10", "  - world_nether\n => ");
        World world = harness.overworld();
        World nether = harness.server.getWorld("world_nether");
        harness.server.setBlock(world, 10, 10, 0, Material.DIAMOND_ORE);
        harness.server.setBlock(world, 10, 9, 0, Material.DIAMOND_ORE);
        harness.server.setBlock(nether, 10, 5, 0, Material.ANCIENT_DEBRIS);
        Player steve = harness.join("Steve", 0, 5, 0, -90, 0);
        Player alex = harness.join("Alex", 0, 5, 0, -90, 0);
        alex.setPermission("vantaac.bypass", true);
        Player nick = harness.server.join("Nick", nether, 0, 5, 0, -90, 0);

        harness.await("the real ores", () -> "diamond_ore".equals(seen(steve, 10, 10, 0))
                && "diamond_ore".equals(seen(alex, 10, 9, 0)) && "ancient_debris".equals(seen(nick, 10, 5, 0)));
        assertEquals("stone", seen(steve, 10, 9, 0));
    }

    /** Nia stands in a corridor; rock hides an ore beside it and one past its end. */
    @Test
    void bypassGrantedOrTakenWhileOnlineSendsTheRealOresOrTheFillersAgain() throws Exception {
        harness = PluginHarness.start(folder);
        World world = harness.overworld();
        harness.server.fill(world, 20, -30, 20, 24, -26, 40, Material.AIR);
        harness.server.setBlock(world, 26, -28, 30, Material.DEEPSLATE_IRON_ORE);
        harness.server.setBlock(world, 22, -28, 45, Material.DEEPSLATE_DIAMOND_ORE);
        Player nia = harness.join("Nia", 22, -28, 22, 0, 0);
        harness.await("the ores hidden", () -> "deepslate".equals(seen(nia, 26, -28, 30)) && "deepslate".equals(seen(nia, 22, -28, 45)));
        LuckPermsStandIn luckPerms = (LuckPermsStandIn) harness.server.getPluginManager().getPlugin("LuckPerms");

        luckPerms.set(nia.getUniqueId(), "vantaac.bypass", true);
        // Anti-xray caches the check for 1000 ms, hence more ticks than await gives.
        assertTrue(harness.server.tickUntil(() -> "deepslate_iron_ore".equals(seen(nia, 26, -28, 30))
                && ORE.equals(seen(nia, 22, -28, 45)), 1000), "the real ores once bypassed");

        luckPerms.set(nia.getUniqueId(), "vantaac.bypass", false);
        assertTrue(harness.server.tickUntil(() -> "deepslate".equals(seen(nia, 26, -28, 30))
                && "deepslate".equals(seen(nia, 22, -28, 45)), 1000), "the fillers once the bypass is gone");
    }
}
