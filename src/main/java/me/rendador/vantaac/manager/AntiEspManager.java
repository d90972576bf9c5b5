/*
 * Periodically works out, for each online viewer, which nearby entities that viewer's client
 * should not see, hides them with Bukkit's per-player hide API, and shows them again once they
 * become visible or drop out of scope. A repeating timer queues one scan per player on that
 * player's entity scheduler. Each scan filters entities by config, then checks masked terrain from
 * the visibility service, a visible-radius sphere and multi-point ray casts through transparent
 * blocks. The results update three per-viewer maps: hidden entities, last hidden positions and
 * sight-grace counters. stopTask and revealAllEntities undo the hiding and clear this state for
 * every viewer or for one viewer.
 */
package me.rendador.vantaac.manager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.rendador.vantaac.VantaACPlugin;
import me.rendador.vantaac.antifreecam.player.PlayerVisibilityManager;
import me.rendador.vantaac.luckperms.LuckPermsIntegration;
import me.rendador.vantaac.util.Scheduler;
import me.rendador.vantaac.util.TransparentBlocks;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class AntiEspManager {

    private final VantaACPlugin plugin;
    private final DeepShieldConfig dsConfig;
    private Scheduler.Task scanTask;
    private volatile boolean enabled = true;

    /**
     * Keyed by viewer UUID, then by hidden entity UUID. The Entity is kept so it can be shown
     * again after it leaves the scan radius.
     */
    private final ConcurrentHashMap<UUID, Map<UUID, Entity>> hiddenEntities = new ConcurrentHashMap<>();

    /**
     * Keyed by viewer UUID, then by numeric entity id. Records the world and coordinates of each
     * entity as of the latest scan that hid it.
     */
    private final ConcurrentHashMap<UUID, Map<Integer, HiddenSource>> hiddenSources = new ConcurrentHashMap<>();

    public record HiddenSource(UUID worldId, double x, double y, double z) {}

    /**
     * Returns null when the viewer has no map or the entity is not currently hidden from them,
     * since entries are dropped when the entity is shown again.
     */
    public HiddenSource hiddenSource(UUID viewerId, int entityId) {
        var sources = hiddenSources.get(viewerId);
        return sources == null ? null : sources.get(entityId);
    }

    /**
     * Per viewer and entity, the number of scans an entity may stay shown after losing line of
     * sight.
     */
    private final ConcurrentHashMap<UUID, Map<UUID, Integer>> sightGrace = new ConcurrentHashMap<>();

    /**
     * Entities within 24 blocks of the viewer's eye get the five-ray body check; farther ones get
     * three rays.
     */
    private static final double FULL_RAY_DISTANCE_SQ = 24 * 24;

    public AntiEspManager(VantaACPlugin plugin, DeepShieldConfig dsConfig) {
        this.plugin = plugin;
        this.dsConfig = dsConfig;
    }

    /**
     * The interval is clamped to at least 4 ticks, so a configured 1 still scans every 4 ticks.
     * The enabled and config checks run on every tick, so turning the feature off in config pauses
     * scanning without cancelling the task.
     */
    public void startScan() {
        this.enabled = true;
        final long interval = Math.max(dsConfig.getScanInterval(), 4L);
        this.scanTask = Scheduler.runTimer(plugin, () -> {
            if (!enabled || !dsConfig.isEnabled()) {
                return;
            }
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Each scan runs on the player's own entity scheduler, because it reads that
                // player's surroundings and sends show and hide calls to them.
                Scheduler.runEntity(plugin, player, () -> scanOrReveal(player));
            }
        }, 1L, interval);
    }

    /**
     * State is checked again here because this runs some time after it was queued. In a disabled
     * world or with bypass, hiding is undone, but only when the viewer has hidden-entity state.
     */
    private void scanOrReveal(Player player) {
        if (!enabled || !player.isOnline() || !dsConfig.isEnabled()) {
            return;
        }
        if (!dsConfig.isEnabledWorld(player.getWorld()) || hasBypassPermission(player)) {

            if (hiddenEntities.containsKey(player.getUniqueId())) {
                revealAllEntities(player);
            }
            return;
        }
        scanPlayer(player);
    }

    private void scanPlayer(Player player) {
        if (!player.isOnline()) {
            return;
        }
        final double visibleRadius = dsConfig.getAntiEspVisibleRadius();
        // The scan radius never drops below 64 blocks; for example, a reveal radius of 32 and a
        // visible radius of 48 still give 64.
        final double radius = Math.max(Math.max(dsConfig.getAntiEspRevealRadius(), visibleRadius), 64);

        List<Entity> nearbyEntities = player.getNearbyEntities(radius, radius, radius);
        final boolean obfuscateEnabled = dsConfig.isAntiEspEnabled();

        var hidden = hiddenEntities.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>());
        var sources = hiddenSources.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>());
        var grace = sightGrace.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>());
        // A buffer of 0 or less becomes 1, which gives no grace at all, because the grace check
        // needs more than 1 scan remaining.
        final int graceScans = Math.max(1, dsConfig.getVisibilityBuffer());

        // Collects entities that passed the filter this scan; any entity left out loses its grace
        // entry and is unhidden below.
        HashSet<UUID> stillRelevant = new HashSet<>();
        Location eye = player.getEyeLocation();
        final double visibleRadiusSq = visibleRadius * visibleRadius;
        for (Entity entity : nearbyEntities) {
            if (entity.equals(player)) {
                continue;
            }
            try {

                boolean inTerrainCut = isInsideMaskedTerrain(player, entity);
                if (!inTerrainCut && (!obfuscateEnabled || !shouldObfuscate(entity))) {
                    continue;
                }
                UUID id = entity.getUniqueId();
                stillRelevant.add(id);

                double distSq = eye.distanceSquared(entity.getLocation());
                // Players are never culled by the sphere, and a visible radius of 0 turns the
                // sphere off. For example, with a radius of 48, an entity 50 blocks away (distSq
                // 2500 > 2304) is hidden without any ray casting.
                boolean outsideVisibleSphere = visibleRadius > 0
                        && !(entity instanceof Player)
                        && distSq > visibleRadiusSq;

                boolean visible = !inTerrainCut && !outsideVisibleSphere
                        && canSeeEntity(player, entity, distSq);

                // Seeing the entity resets its grace to the full count; showEntity is sent only if
                // the entity had actually been hidden.
                if (visible) {
                    grace.put(id, graceScans);
                    if (hidden.remove(id) != null) {
                        player.showEntity(plugin, entity);
                    }
                    sources.remove(entity.getEntityId());
                } else {
                    // Recently seen entities stay shown for a few scans before being hidden
                    Integer remaining = grace.get(id);
                    // Grace applies only when the entity is hidden purely by blocked sight and is
                    // not already hidden. With graceScans 3, the first blocked scan drops the
                    // count to 2, the second to 1, and the third hides the entity.
                    if (!inTerrainCut && !outsideVisibleSphere && remaining != null && remaining > 1 && !hidden.containsKey(id)) {
                        grace.put(id, remaining - 1);
                        continue;
                    }
                    grace.remove(id);

                    // hideEntity is sent only on the first hide. The stored position is refreshed
                    // on every scan while the entity stays hidden.
                    if (hidden.put(id, entity) == null) {
                        player.hideEntity(plugin, entity);
                    }

                    sources.put(entity.getEntityId(),
                            new HiddenSource(entity.getWorld().getUID(), entity.getX(), entity.getY(), entity.getZ()));
                }
            } catch (RuntimeException e) {
                // A failure on one entity does not end the scan. Only the first failure for the
                // lifetime of this manager is logged, across all viewers.
                if (loggedEntityFailure) {
                    continue;
                }
                loggedEntityFailure = true;
                plugin.getLogger().log(Level.WARNING,
                        "Anti-ESP could not hide/show an entity, continuing with the rest", e);
            }
        }

        // Drops grace counters for entities that are out of range or no longer qualify.
        grace.keySet().retainAll(stillRelevant);

        // Entities hidden earlier but not relevant this scan, because they left the radius,
        // despawned or stopped qualifying, are shown again if still valid, and their stored
        // positions are removed.
        hidden.entrySet().removeIf(entry -> {
            UUID id = entry.getKey();
            if (!stillRelevant.contains(id)) {
                Entity stored = entry.getValue();
                if (stored.isValid()) {
                    player.showEntity(plugin, stored);
                }
                sources.remove(stored.getEntityId());
                return true;
            }
            return false;
        });
    }

    /**
     * Queues a scan outside the timer cycle; a null player is ignored.
     */
    public void rescan(Player player) {
        if (player == null) {
            return;
        }
        Scheduler.runEntity(plugin, player, () -> scanOrReveal(player));
    }

    /**
     * Shared by every viewer's scan and never reset, so at most one warning is ever logged.
     */
    private boolean loggedEntityFailure;

    /**
     * Returns true only when the visibility service tracks the viewer, masks the chunk holding the
     * entity (block X and Z shifted right by 4), and the hide level is above the world's minimum
     * height with the entity at or below it. For example, with hideY 0 in a world whose minimum is
     * -64, an entity at block Y -10 is masked.
     */
    private boolean isInsideMaskedTerrain(Player viewer, Entity entity) {
        Location loc = entity.getLocation();

        PlayerVisibilityManager vis = plugin.getVisibilityService();
        if (vis == null) {
            return false;
        }

        UUID viewerId = viewer.getUniqueId();
        if (!vis.isTracked(viewerId)) {
            return false;
        }

        if (loc.getWorld() == null) {
            return false;
        }
        if (!vis.shouldMaskChunk(viewerId, loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
            return false;
        }

        int hideY = vis.effectiveHideY(viewerId);

        if (hideY <= loc.getWorld().getMinHeight()) {
            return false;
        }
        return loc.getBlockY() <= hideY;
    }

    private boolean shouldObfuscate(Entity entity) {

        if (entity instanceof Player) {
            return dsConfig.isAntiEspObfuscatePlayers();
        }

        if (!dsConfig.isHideInvisibleEntities()
                && (entity.isInvisible() || !entity.isVisibleByDefault())) {
            return false;
        }
        if (dsConfig.getExtraEntityHide().contains(entity.getType())) {
            return true;
        }
        if (entity instanceof LivingEntity) {
            return dsConfig.isAntiEspObfuscateMobs();
        }
        return false;
    }

    /**
     * When underground hiding is on, an entity overlapping a solid block counts as unseen without
     * casting any rays. Non-living entities are aimed at half their height.
     */
    private boolean canSeeEntity(Player player, Entity entity, double distanceSq) {
        Location eyeLoc = player.getEyeLocation();

        if (dsConfig.isAntiEspHideUndergroundMobs()) {
            if (isEntityInSolidBlock(entity)) {
                return false;
            }
        }

        double eyeHeight = entity instanceof LivingEntity living
                ? living.getEyeHeight()
                : entity.getHeight() / 2.0;
        return hasLineOfSightToBody(eyeLoc, entity.getLocation(),
                eyeHeight, entity.getHeight(), entity.getWidth(),
                distanceSq <= FULL_RAY_DISTANCE_SQ);
    }

    /**
     * Rays are tried in order and stop at the first clear one: eye height, 0.1 above the feet,
     * then the body centre. At close range the check adds the top (height minus 0.1) and the
     * centre offset by half the width along X, e.g. ±0.3 for a width of 0.6.
     */
    private boolean hasLineOfSightToBody(Location viewerEye, Location base,
                                         double eyeHeight, double height, double width, boolean fullRays) {
        if (hasLineOfSightThroughTransparents(viewerEye,
                base.clone().add(0, eyeHeight, 0))) {
            return true;
        }

        if (hasLineOfSightThroughTransparents(viewerEye, base.clone().add(0, 0.1, 0))) {
            return true;
        }

        double center = height / 2.0;
        if (!fullRays) {

            return hasLineOfSightThroughTransparents(viewerEye, base.clone().add(0, center, 0));
        }
        double halfWidth = width / 2.0;
        return hasLineOfSightThroughTransparents(viewerEye, base.clone().add(0, center, 0))
                || hasLineOfSightThroughTransparents(viewerEye, base.clone().add(0, height - 0.1, 0))
                || hasLineOfSightThroughTransparents(viewerEye, base.clone().add(-halfWidth, center, 0))
                || hasLineOfSightThroughTransparents(viewerEye, base.clone().add(halfWidth, center, 0));
    }

    /**
     * The box is shrunk by 0.05 on each side so that merely touching a block does not count, and a
     * box with no volume left is treated as not embedded. Only the blocks at the feet, 0.1 above
     * the feet and 0.1 below the top are tested.
     */
    private boolean isEntityInSolidBlock(Entity entity) {
        Location loc = entity.getLocation();
        World world = loc.getWorld();
        if (world == null) {
            return false;
        }

        BoundingBox entityBox = entity.getBoundingBox().expand(-0.05);
        if (entityBox.getVolume() <= 0) {
            return false;
        }

        if (blockCoversAt(loc, entityBox)) {
            return true;
        }

        if (blockCoversAt(loc.clone().add(0, 0.1, 0), entityBox)) {
            return true;
        }
        return blockCoversAt(loc.clone().add(0, entity.getHeight() - 0.1, 0), entityBox);
    }

    /**
     * Air and blocks on the transparent list never count as covering the entity.
     */
    private static boolean blockCoversAt(Location at, BoundingBox entityBox) {
        Block block = at.getBlock();
        Material type = block.getType();

        if (type.isAir() || TransparentBlocks.isTransparent(type)) {
            return false;
        }
        // The collision shape is relative to the block's corner, so the world-space box is moved there.
        return block.getCollisionShape().overlaps(entityBox.clone().shift(-block.getX(), -block.getY(), -block.getZ()));
    }

    /**
     * A ray between different worlds counts as blocked. A non-null answer from the anti-xray index
     * is final; null falls back to tracing block by block.
     */
    private boolean hasLineOfSightThroughTransparents(Location start, Location end) {
        if (start.getWorld() != end.getWorld()) {
            return false;
        }

        AntiXrayManager xray = plugin.getAntiXrayManager();
        if (xray != null) {
            Boolean indexed = xray.isRayClear(start.getWorld(),
                    start.getX(), start.getY(), start.getZ(),
                    end.getX(), end.getY(), end.getZ());
            if (indexed != null) {
                return indexed;
            }
        }

        Vector direction = end.toVector().subtract(start.toVector());
        double totalDistance = direction.length();

        // Endpoints less than 0.01 apart count as a clear line.
        if (totalDistance < 0.01) {
            return true;
        }

        direction.normalize();

        Location currentPos = start.clone();
        double traveledDistance = 0;
        // After 100 traces without reaching the end, the loop exits and the ray is treated as
        // clear.
        final int maxIterations = 100;
        int iterations = 0;

        // Step through transparent blocks until an opaque one is hit or the end is reached
        while (traveledDistance < totalDistance && iterations++ < maxIterations) {
            double remainingDistance = totalDistance - traveledDistance;
            RayTraceResult result = start.getWorld().rayTraceBlocks(
                    currentPos,
                    direction,
                    remainingDistance,
                    FluidCollisionMode.NEVER,
                    false
            );

            // Fluids are ignored and passable blocks are not skipped; a trace that hits nothing
            // means a clear line to the end point.
            if (result == null || result.getHitBlock() == null) {
                return true;
            }

            Block hitBlock = result.getHitBlock();
            Material type = hitBlock.getType();

            if (!TransparentBlocks.isTransparent(type)) {
                return false;
            }

            Vector hitPos = result.getHitPosition();
            double distToHit = hitPos.distance(currentPos.toVector());
            // Moves 0.05 past the hit so the next trace starts beyond the transparent block's
            // face. The position is recomputed from the start point each time instead of being
            // added to step by step.
            traveledDistance += distToHit + 0.05;

            currentPos = start.clone().add(direction.clone().multiply(traveledDistance));
        }

        return true;
    }

    /**
     * When the LuckPerms integration is present it alone decides; otherwise the Bukkit permission
     * node is checked.
     */
    private boolean hasBypassPermission(Player player) {
        LuckPermsIntegration lp = plugin.getLuckPermsIntegration();
        if (lp != null) {
            return lp.hasBypassPermission(player);
        }
        return player.hasPermission("vantaac.bypass");
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * enabled is cleared first so that queued scans return early. Reveals are queued per online
     * player while the maps are cleared at once; each queued task keeps its own reference to that
     * player's inner map. Offline players get no show calls.
     */
    public void stopTask() {
        enabled = false;
        if (scanTask != null) {
            scanTask.cancel();
        }

        for (var entry : hiddenEntities.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null && player.isOnline()) {
                Scheduler.runEntity(plugin, player, () -> {
                    for (Entity entity : entry.getValue().values()) {
                        if (!entity.isValid()) {
                            continue;
                        }
                        player.showEntity(plugin, entity);
                    }
                });
            }
        }
        hiddenEntities.clear();
        hiddenSources.clear();
        sightGrace.clear();
    }

    /**
     * Runs the same steps as revealAllEntities.
     */
    public void cleanupPlayer(Player player) {
        revealAllEntities(player);
    }

    /**
     * State is removed before the online check, so an offline viewer's maps are still cleared.
     * Only valid entities are shown, and this runs on the caller's thread.
     */
    public void revealAllEntities(Player viewer) {
        hiddenSources.remove(viewer.getUniqueId());
        sightGrace.remove(viewer.getUniqueId());
        Map<UUID, Entity> hidden = hiddenEntities.remove(viewer.getUniqueId());
        if (hidden == null || hidden.isEmpty()) {
            return;
        }
        if (!viewer.isOnline()) {
            return;
        }
        for (Entity entity : hidden.values()) {
            if (!entity.isValid()) {
                continue;
            }
            viewer.showEntity(plugin, entity);
        }
    }

    /**
     * Returns 0 for viewers with no hidden-entity map.
     */
    public int hiddenEntityCount(UUID playerId) {
        Map<UUID, Entity> hidden = hiddenEntities.get(playerId);
        return hidden == null ? 0 : hidden.size();
    }
}
