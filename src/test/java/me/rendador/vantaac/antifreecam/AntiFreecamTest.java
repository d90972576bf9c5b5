/*
 * Runs anti-freecam end to end: each test starts the harness with edits to config.yml, joins
 * players, moves them by teleport and reads back what each client holds, from block names and
 * light to entities, particles and console output. moveTo waits until the visibility service has
 * taken the new block Y in. settle also waits until the refresh scheduler has nothing queued, so
 * assertions read finished re-sends. The AfterEach hook closes whatever harness the test started.
 */
package me.rendador.vantaac.antifreecam;

import static me.rendador.vantaac.PluginHarness.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.rendador.standin.StandInServer;
import me.rendador.vantaac.PluginHarness;
import me.rendador.vantaac.antifreecam.refresh.ChunkRefreshScheduler;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AntiFreecamTest {

    /**
     * A zero cooldown lets the player switch mode as soon as a line is crossed; edited throws if
     * the bundled config.yml no longer has this text.
     */
    private static final String NO_COOLDOWN = "switch-cooldown: 2000 => switch-cooldown: 0";
    /**
     * What lightAt reports at an open, lit position; it returns null where the client holds no
     * light for that section.
     */
    private static final String LIT = "sky light 15, block light 0";

    @TempDir
    Path folder;

    private PluginHarness harness;
    private StandInServer server;
    private World world;

    private void start(boolean luckPerms, String... edits) throws Exception {
        harness = PluginHarness.start(folder, luckPerms, true, edits);
        server = harness.server;
        world = harness.overworld();
    }

    @AfterEach
    void stop() {
        // The harness is still null when PluginHarness.start threw before it was assigned.
        if (harness != null) {
            harness.close();
        }
    }

    private boolean masking(Player player) {
        return harness.plugin.getVisibilityService().isMasking(player.getUniqueId());
    }

    private ChunkRefreshScheduler refresher() {
        return harness.plugin.getRefreshScheduler();
    }

    /** Teleports the player and waits until anti-freecam has taken the new position in. */
    private void moveTo(Player player, double x, int y, double z) {
        server.teleport(player, new Location(player.getWorld(), x, y, z));
        // y is an int, so this compares the block Y exactly; it holds only once the periodic
        // update has seen the teleport.
        harness.await("update at Y " + y, () -> harness.plugin.getVisibilityService().blockY(player.getUniqueId()) == y);
    }

    /** Waits for the condition with no chunk re-send left waiting. */
    private void settle(String what, BooleanSupplier condition) {
        // The condition alone can hold before the re-sends a mode switch queues have gone out; a
        // pending count of zero means they have.
        harness.await(what, () -> condition.getAsBoolean() && refresher().pendingCount() == 0);
    }

    private boolean spawnSeen(Player player, double x, double y, double z) {
        int id = server.spawn(world, EntityType.ZOMBIE, x, y, z, false).getEntityId();
        return player.getClient().seenEntities().contains(id);
    }

    private boolean particleHeard(Player player, double x, double y, double z) {
        server.particle(world, x, y, z);
        // The expected text uses Java's double formatting, e.g. (1, 30.5, 1) gives "particle flame
        // at 1.0 30.5 1.0".
        return player.getClient().heard().contains("particle flame at " + x + " " + y + " " + z);
    }

    private List<String> console(String line) {
        // Only the messages this command adds are returned, sliced from the size taken before it
        // ran.
        int before = server.getConsoleSender().messages().size();
        server.dispatchCommand(server.getConsoleSender(), line);
        List<String> messages = server.getConsoleSender().messages();
        return messages.subList(before, messages.size());
    }

    @Test
    void highPlayerGetsDeepTerrainFilledAndLowPlayerTheRealOneNearby() throws Exception {
        start(true, NO_COOLDOWN);
        // A 7 by 5 by 7 air pocket at Y 10 to 14 serves as a cave, so filled and real terrain look
        // different.
        server.fill(world, -3, 10, -3, 3, 14, 3, Material.AIR);
        Player alex = harness.join("Alex", 0, 100, 0, 0, 0);
        settle("Alex masked", () -> masking(alex));
        assertEquals("deepslate", seen(alex, 0, 12, 0));
        assertEquals("deepslate", seen(alex, 0, 30, 0));
        // Y 30 is filled and Y 31 comes through real, so the hide line includes Y 30.
        assertEquals("stone", seen(alex, 0, 31, 0));

        // Going down to Y 20 ends masking, and the nearby chunks are re-sent with the real cave.
        moveTo(alex, 0, 20, 0);
        harness.await("cave re-sent real", () -> "air".equals(seen(alex, 0, 12, 0)));
        assertTrue(console("vantaac debug Alex").contains("- NMS resender resolved=true supported=true"));

        moveTo(alex, 0, 100, 0);
        harness.await("cave masked again", () -> "deepslate".equals(seen(alex, 0, 12, 0)));
    }

    @Test
    void revealRadiusIsChebyshevDistanceInChunksAndFollowsThePlayer() throws Exception {
        start(true, NO_COOLDOWN);
        Player alex = harness.join("Alex", 8, 20, 8, 0, 0);
        settle("chunks re-sent once tracked", () -> "stone".equals(seen(alex, 8, 12, 8)));
        // Alex is in chunk (0, 0); X 56 is chunk 3 and stays real, X 72 is chunk 4 and is filled,
        // so the reveal reaches three chunks on the larger axis.
        assertEquals("stone", seen(alex, 56, 12, 56));
        assertEquals("deepslate", seen(alex, 72, 12, 56));

        moveTo(alex, 24, 20, 8);
        settle("reveal moved one chunk east", () -> "stone".equals(seen(alex, 72, 12, 56)));
        // After the move Alex is in chunk (1, 0); -40 >> 4 is -3, four chunks away, so that column
        // stays filled.
        assertEquals("deepslate", seen(alex, -40, 12, -40));
    }

    @Test
    void betweenTheLinesTheLastModeHoldsAndMaskingWaitsForTheCooldown() throws Exception {
        start(true, "switch-cooldown: 2000 => switch-cooldown: 600000");
        Player alex = harness.join("Alex", 0, 46, 0, 0, 0);
        harness.await("masked at the mask line", () -> masking(alex));
        // At Y 43 the mode from Y 46 still holds.
        moveTo(alex, 0, 43, 0);
        assertTrue(masking(alex));
        // At Y 42 masking ends even though the cooldown is long.
        moveTo(alex, 0, 42, 0);
        assertFalse(masking(alex));
        moveTo(alex, 0, 45, 0);
        assertFalse(masking(alex));
        // Y 100 would mask, but the long cooldown holds it off.
        moveTo(alex, 0, 100, 0);
        assertFalse(masking(alex), "switched back into masking within the cooldown");
        settle("nothing re-sent", () -> true);
        // Real stone at Y 12 shows that no masked re-send went out.
        assertEquals("stone", seen(alex, 0, 12, 0));
    }

    @Test
    void lightOfMaskedSectionsIsClearedInChunkAndLightPackets() throws Exception {
        start(true, NO_COOLDOWN);
        Player alex = harness.join("Alex", 0, 100, 0, 0, 0);
        Player bea = harness.join("Bea", 0, 20, 0, 0, 0);
        settle("Bea's chunks re-sent real", () -> masking(alex) && "stone".equals(seen(bea, 0, 12, 0)));
        // Y 31 is not hidden itself, but its section, 16 to 31, holds Y 30 and so loses all of its
        // light; the section from Y 32 up keeps its light.
        assertNull(alex.getClient().lightAt(0, 31, 0), "no light held in the section holding Y 30");
        assertEquals(LIT, alex.getClient().lightAt(0, 32, 0));
        assertEquals(LIT, bea.getClient().lightAt(0, 12, 0));

        // The block change's light update re-sends every section's light.
        server.setBlock(world, 0, 50, 0, Material.GLASS);
        harness.ticks(1);
        // Light packets are masked as well as chunk packets, so the hidden section stays dark for
        // Alex.
        assertNull(alex.getClient().lightAt(0, 12, 0));
        assertEquals(LIT, alex.getClient().lightAt(0, 32, 0));
    }

    /**
     * Alex, masked in the overworld, enters the nether: its chunks must be filled with netherrack
     * from its own bottom, Y 0, not with deepslate from the overworld's, Y -64.
     */
    @Test
    void aWorldChangeMasksTheNewWorldWithItsOwnFillAndHeight() throws Exception {
        start(true, NO_COOLDOWN);
        World nether = server.getWorld("world_nether");
        server.fill(nether, -2, 18, -2, 2, 22, 2, Material.AIR);
        Player alex = harness.join("Alex", 12, 80, 12, 0, 0);
        // Deepslate at Y 6 confirms the overworld mask has reached Alex.
        settle("Alex masked", () -> masking(alex) && "deepslate".equals(seen(alex, 12, 6, 12)));
        // Right after an update, so the next one is ten ticks after the nether's first chunks.
        moveTo(alex, 12, 79, 12);
        server.teleport(alex, new Location(nether, 0, 80, 0));
        // seen gives null until the new world's chunk has arrived.
        harness.await("the nether sent", () -> seen(alex, 0, 20, 0) != null);
        assertEquals("netherrack", seen(alex, 0, 20, 0));
        // Open air higher up in the nether is still sent as air.
        assertEquals("air", seen(alex, 0, 70, 0));
    }

    @Test
    void spawnsAndParticlesAtOrBelowTheHideLineInMaskedChunksAreDropped() throws Exception {
        start(true, NO_COOLDOWN);
        Player alex = harness.join("Alex", 0, 100, 0, 0, 0);
        harness.await("Alex masked", () -> masking(alex));
        // 30.5 lies in block Y 30, at the hide line, so it is dropped; Y 31 comes through.
        assertFalse(spawnSeen(alex, 1, 30.5, 1));
        assertTrue(spawnSeen(alex, 1, 31, 1));
        assertFalse(particleHeard(alex, 1, 30.5, 1));
        assertTrue(particleHeard(alex, 1, 31, 1));

        moveTo(alex, 0, 20, 0);
        assertTrue(spawnSeen(alex, 1, 12, 1));
        assertTrue(particleHeard(alex, 1, 12, 1));
        // X 70 is chunk 4, beyond the three-chunk reveal around chunk 0, where the chunks stay
        // masked.
        assertFalse(spawnSeen(alex, 70, 12, 1));
        assertFalse(particleHeard(alex, 70, 12, 1));
    }

    @Test
    void bypassAndADisabledWorldLeaveTheTerrainReal() throws Exception {
        // LuckPerms is absent, so the bypass comes from the Bukkit permission; the edit deletes
        // the world_nether entry from its list.
        start(false, NO_COOLDOWN, "  - world_nether\n => ");
        Player alex = harness.join("Alex", 0, 100, 0, 0, 0);
        alex.setPermission("vantaac.bypass", true);
        Player nora = server.join("Nora", server.getWorld("world_nether"), 0, 100, 0, 0, 0);
        settle("real terrain re-sent", () -> "stone".equals(seen(alex, 0, 12, 0)) && "bedrock".equals(seen(nora, 0, 0, 0)));
        assertFalse(masking(alex));
        assertTrue(particleHeard(alex, 1, 12, 1));

        alex.setPermission("vantaac.bypass", false);
        // Taking the permission away brings masking back without a rejoin.
        harness.await("masked once the bypass is gone", () -> "deepslate".equals(seen(alex, 0, 12, 0)));
    }

    @Test
    void fillBlockFollowsTheDimensionAndAnInvalidOneFallsBackToAuto() throws Exception {
        start(true, "fill-block: AUTO => fill-block: DIAMOND");
        Player alex = harness.join("Alex", 0, 100, 0, 0, 0);
        Player nora = server.join("Nora", server.getWorld("world_nether"), 0, 100, 0, 0, 0);
        settle("both masked", () -> masking(alex) && masking(nora));
        assertEquals("deepslate", seen(alex, 0, 12, 0));
        assertEquals("netherrack", seen(nora, 0, 0, 0));
        // AUTO gives deepslate in the overworld and netherrack in the nether.
        assertTrue(harness.logs().contains("Invalid antifreecam.fill-block 'DIAMOND', using AUTO."));
    }

    @Test
    void reloadAppliesNewSettingsAndKeepsThePreviousOnesWhenInvalid() throws Exception {
        start(true, NO_COOLDOWN);
        Player alex = harness.join("Alex", 0, 100, 0, 0, 0);
        harness.await("Alex masked", () -> masking(alex));

        PluginHarness.writeConfig(folder, PluginHarness.edited("fill-block: AUTO => fill-block: GLASS"));
        console("vantaac reload");
        settle("re-sent with the new fill block", () -> "glass".equals(seen(alex, 0, 12, 0)));

        // The negative cooldown rejects this whole reload, so the new hide line of 10 is not
        // applied either.
        PluginHarness.writeConfig(folder, PluginHarness.edited("hide-blocks-below-y: 30 => hide-blocks-below-y: 10",
                "switch-cooldown: 2000 => switch-cooldown: -1"));
        long refreshed = refresher().refreshedCount();
        console("vantaac reload");
        // The reload re-sends the player's chunks even though the settings are kept, which the
        // test counts as at least 81 more.
        settle("every chunk re-sent", () -> refresher().refreshedCount() >= refreshed + 81);
        assertTrue(harness.logs().contains("Invalid antifreecam configuration, keeping previous values: "
                + "antifreecam.switch-cooldown must not be negative"));
        assertEquals(30, harness.plugin.getAntifreecamConfig().current().hideBlocksBelowY());
        // Y 20 lies below the kept hide line of 30, and it still shows the glass fill from the
        // first reload.
        assertEquals("glass", seen(alex, 0, 20, 0));
    }
}
