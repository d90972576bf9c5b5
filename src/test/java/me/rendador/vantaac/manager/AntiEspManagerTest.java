package me.rendador.vantaac.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import me.rendador.standin.StandInServer;
import me.rendador.vantaac.PluginHarness;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AntiEspManagerTest {

    @TempDir
    Path folder;

    private PluginHarness harness;
    private StandInServer server;

    @AfterEach
    void stop() {
        harness.close();
    }

    /** Starts without LuckPerms, with the config edits, and a stone wall at X 4 in front of 0 64 0. */
    private void start(String... edits) throws Exception {
        // The wall spans Z -3 to 3 and Y 64 to 67 at X 4, between Steve at the origin and the
        // entities spawned at X 10.
        harness = PluginHarness.start(folder, false, false, edits);
        server = harness.server;
        server.fill(harness.overworld(), 4, 64, -3, 4, 67, 3, Material.STONE);
    }

    private Entity spawn(EntityType type, double x, double y, double z) {
        return server.spawn(harness.overworld(), type, x, y, z, false);
    }

    private static boolean sees(Player viewer, Entity entity) {
        return viewer.getClient().seenEntities().contains(entity.getEntityId());
    }

    private int hiddenCount(Player viewer) {
        return harness.plugin.getAntiEspModule().getManager().hiddenEntityCount(viewer.getUniqueId());
    }

    /** Rewrites config.yml with the edits and runs /vantaac reload from the console. */
    private void reload(String... edits) throws Exception {
        PluginHarness.writeConfig(folder, PluginHarness.edited(edits));
        server.dispatchCommand(server.getConsoleSender(), "vantaac reload");
    }

    @Test
    void hidesAnEntityBehindAWallReplaysItsSoundInPlaceAndShowsItOnceTheWallIsGone() throws Exception {
        start();
        // Yaw -90 faces +X, toward the wall.
        Player steve = harness.join("Steve", 0, 64, 0, -90, 0);
        Entity walled = spawn(EntityType.ZOMBIE, 10, 64, 0);
        Entity open = spawn(EntityType.ZOMBIE, -6, 64, 0);
        // The zombie at X 10 is behind the wall, while nothing lies between Steve and the one at X
        // -6.
        harness.await("walled zombie hidden", () -> sees(steve, open) && !sees(steve, walled));
        assertEquals(1, hiddenCount(steve));

        server.playEntitySound(walled);
        server.playEntitySound(open);
        // The hidden zombie's sound arrives at its coordinates rather than from an entity id the
        // client was never sent, while the visible one's keeps its id.
        assertEquals(List.of("sound entity.zombie.ambient at 10.0 64.0 0.0",
                "sound entity.zombie.ambient from entity " + open.getEntityId()), steve.getClient().heard());

        // Two broken blocks open a two-high gap at Z 0, the line from Steve to the zombie.
        server.breakBlock(steve, 4, 64, 0);
        server.breakBlock(steve, 4, 65, 0);
        harness.await("zombie shown through the gap", () -> sees(steve, walled));
        assertTrue(sees(steve, open));
        assertEquals(0, hiddenCount(steve));
        server.playEntitySound(walled);
        assertTrue(steve.getClient().heard().contains("sound entity.zombie.ambient from entity " + walled.getEntityId()));
    }

    @Test
    void graceKeepsAWalledOffEntityShownForBufferScansButNotOneBeyondTheVisibleRadius() throws Exception {
        // The buffer goes from 3 to 20 scans and the visible radius from 0 to 12 blocks.
        start("visibility-buffer: 3 => visibility-buffer: 20", "visible-radius: 0.0 => visible-radius: 12.0");
        server.fill(harness.overworld(), 4, 64, 0, 4, 65, 0, Material.AIR);
        Player steve = harness.join("Steve", 0, 64, 0, -90, 0);
        Entity walled = spawn(EntityType.ZOMBIE, 10, 64, 0);
        Entity open = spawn(EntityType.ZOMBIE, -6, 64, 0);
        Entity behind = spawn(EntityType.ZOMBIE, 10, 64, 3);
        // The zombie at Z 3 stays hidden: the line from the origin to it crosses X 4 at about Z
        // 1.2, beside the gap.
        harness.await("a scan that sees through the gap", () -> sees(steve, open) && sees(steve, walled) && !sees(steve, behind));

        // The gap is closed, and the open zombie moves to X -16, 16 blocks away and past the
        // 12-block radius.
        server.placeBlock(steve, 4, 64, 0, Material.STONE);
        server.placeBlock(steve, 4, 65, 0, Material.STONE);
        open.setLocation(open.getLocation().add(-10, 0, 0));
        harness.ticks(40);
        assertTrue(sees(steve, walled), "about 10 unseen scans are within a buffer of 20");
        assertFalse(sees(steve, open), "beyond the visible radius there is no grace");
        harness.await("walled zombie hidden after its grace", () -> !sees(steve, walled));
    }

    @Test
    void eachSettingDecidesWhetherItsKindOfEntityIsHidden() throws Exception {
        start();
        // The stone block at -6 64 0 encloses the zombie spawned at its centre, -5.5 64 0.5.
        server.setBlock(harness.overworld(), -6, 64, 0, Material.STONE);
        // Yaw 90 faces -X, so Alex at X 10 looks toward Steve.
        Player alex = harness.join("Alex", 10, 64, 2, 90, 0);
        Player steve = harness.join("Steve", 0, 64, 0, -90, 0);
        Entity buried = spawn(EntityType.ZOMBIE, -5.5, 64, 0.5);
        // The last argument true spawns this zombie invisible.
        Entity invisible = server.spawn(harness.overworld(), EntityType.ZOMBIE, 10, 64, 0, true);
        Entity frame = spawn(EntityType.ITEM_FRAME, 10, 64, -2);
        harness.await("buried zombie hidden in the open", () -> sees(steve, alex) && !sees(steve, buried));
        // With the default settings, only the buried mob is hidden: the player, the invisible
        // zombie and the item frame are all shown.
        assertTrue(sees(steve, alex) && sees(steve, invisible) && sees(steve, frame));

        // Each of the four settings is flipped, so each kind's hiding follows its own key.
        reload("hide-underground-mobs: true => hide-underground-mobs: false",
                "obfuscate-players: false => obfuscate-players: true",
                "hide-invisible-entities: false => hide-invisible-entities: true",
                "extra-entity-hide: [] => extra-entity-hide: [ITEM_FRAME]");
        harness.await("buried zombie shown, the rest hidden", () -> sees(steve, buried)
                && !sees(steve, alex) && !sees(steve, invisible) && !sees(steve, frame));
    }

    @Test
    void quitBypassAndADisabledWorldDropWhatIsHidden() throws Exception {
        start();
        Player alex = harness.join("Alex", 0, 64, 1, -90, 0);
        Player steve = harness.join("Steve", 0, 64, 0, -90, 0);
        Entity walled = spawn(EntityType.ZOMBIE, 10, 64, 0);
        // Both viewers face the same walled zombie from beside each other, so each holds one
        // hidden entry.
        harness.await("zombie hidden from both", () -> hiddenCount(steve) == 1 && hiddenCount(alex) == 1);
        server.quit(alex);
        // Quitting clears Alex's entries at once and leaves Steve's.
        assertEquals(0, hiddenCount(alex));
        assertEquals(1, hiddenCount(steve));

        // Bypass shows the zombie and empties the hidden set, and taking it away hides the zombie
        // again.
        steve.setPermission("vantaac.bypass", true);
        harness.await("zombie shown to the bypassing viewer", () -> sees(steve, walled) && hiddenCount(steve) == 0);
        steve.setPermission("vantaac.bypass", false);
        harness.await("zombie hidden again", () -> !sees(steve, walled));

        // Removing the "  - world" line takes the overworld out of the list, and the zombie is
        // then shown with nothing left hidden.
        reload("  - world\n => ");
        harness.await("zombie shown in a disabled world", () -> sees(steve, walled) && hiddenCount(steve) == 0);
    }
}
