/*
 * Bootstraps an anti-cheat plugin through the Bukkit lifecycle. onLoad sets up and loads the
 * PacketEvents API. onEnable wires configuration, the anti-xray and anti-ESP modules, anti-freecam
 * visibility tracking, the packet listeners, optional LuckPerms and PlaceholderAPI hooks, and a
 * repeating update task, and onDisable releases them. The visibility manager is the shared hub:
 * the refresh scheduler, packet filters, player listener and repeating task all feed or query it,
 * and its mask-change hook triggers an anti-ESP rescan. The getters return null until onEnable
 * reaches the step that creates each component.
 */
package me.rendador.vantaac;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerPriority;

import io.github.retrooper.packetevents.factory.spigot.SpigotPacketEventsBuilder;

import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Level;

import me.rendador.vantaac.antifreecam.config.AntiFreecamSettings;
import me.rendador.vantaac.antifreecam.config.ConfigurationManager;
import me.rendador.vantaac.antifreecam.packet.AirBlockStateIds;
import me.rendador.vantaac.antifreecam.packet.BlockChangeFilter;
import me.rendador.vantaac.antifreecam.packet.ChunkMasker;
import me.rendador.vantaac.antifreecam.packet.ChunkPacketListener;
import me.rendador.vantaac.antifreecam.packet.MaskedSpawnFilter;
import me.rendador.vantaac.antifreecam.player.PlayerVisibilityListener;
import me.rendador.vantaac.antifreecam.player.PlayerVisibilityManager;
import me.rendador.vantaac.antifreecam.refresh.ChunkRefreshScheduler;
import me.rendador.vantaac.command.AntiXrayCommand;
import me.rendador.vantaac.luckperms.LuckPermsIntegration;
import me.rendador.vantaac.manager.AntiXrayManager;
import me.rendador.vantaac.manager.DeepShieldConfig;
import me.rendador.vantaac.module.AntiEspModule;
import me.rendador.vantaac.module.AntiXrayModule;
import me.rendador.vantaac.util.ColorUtil;
import me.rendador.vantaac.util.MessageManager;
import me.rendador.vantaac.util.Scheduler;
import me.rendador.vantaac.util.TextUtil;
import me.rendador.vantaac.util.VersionManager;

import net.kyori.adventure.text.Component;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class for VantaAC - Anti-Xray, Anti-ESP and anti-freecam.
 */
public final class VantaACPlugin extends JavaPlugin {

    // Modules
    private AntiXrayModule antiXrayModule;
    private AntiEspModule antiEspModule;

    // Configuration
    private DeepShieldConfig dsConfig;
    private ConfigurationManager antifreecamConfig;

    // Anti-freecam
    private ChunkRefreshScheduler refreshScheduler;
    private PlayerVisibilityManager visibilityService;

    // External provider integrations
    private LuckPermsIntegration luckPermsIntegration;

    // Utilities
    private VersionManager versionManager;
    private MessageManager messageManager;

    // Tasks
    private Scheduler.Task visibilityTask;

    @Override
    public void onLoad() {
        // Create PacketEvents instance during onLoad
        PacketEvents.setAPI(SpigotPacketEventsBuilder.build(this));
        // onEnable and onDisable call PacketEvents.getAPI() and rely on the instance set here, so
        // it must exist before the plugin is enabled.
        PacketEvents.getAPI().load();
    }

    @Override
    public void onEnable() {
        // Save default config
        saveDefaultConfig();

        // Initialize configuration
        this.dsConfig = new DeepShieldConfig(this);

        // Initialize MessageManager
        this.messageManager = new MessageManager(this, dsConfig);

        // Print config-driven startup banner
        if (getConfig().getBoolean("show-thanks-message", true)) {
            // The banner is gated twice, by this config flag and by banner.enabled inside
            // printBanner, which is why messageManager must already be created.
            printBanner();
        }

        // Log Folia detection
        if (Scheduler.isFolia()) {
            getLogger().info("Folia detected! Enabling regional multithreading support.");
        } else {
            getLogger().info("Bukkit/Paper detected! Using standard scheduler.");
        }

        // Initialize PacketEvents
        PacketEvents.getAPI().init();

        // Initialize Anti-Xray module
        this.antiXrayModule = new AntiXrayModule(this, dsConfig);
        // Both modules are enabled before the anti-freecam config is parsed, so they are already
        // running if that parse fails below.
        this.antiXrayModule.onEnable();

        // Initialize Anti-ESP module
        this.antiEspModule = new AntiEspModule(this, dsConfig);
        this.antiEspModule.onEnable();

        // Initialize anti-freecam
        try {
            // The settings record throws IllegalArgumentException for values that from does not
            // clamp; for example, a negative switch-cooldown reaches the constructor unchanged and
            // fails here.
            this.antifreecamConfig = new ConfigurationManager(this);
        } catch (IllegalArgumentException exception) {
            getLogger().severe("Invalid configuration: " + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            // Returning skips every listener and task registration; disablePlugin runs onDisable,
            // whose null checks skip the anti-freecam parts that were never created.
            return;
        }
        AntiFreecamSettings freecamSettings = antifreecamConfig.current();

        getLogger().info("Anti-freecam: everything at or below Y=" + freecamSettings.hideBlocksBelowY()
                + " is solid (" + freecamSettings.fillBlock() + ") for players at or above Y="
                + freecamSettings.maskAboveY() + "; real terrain within " + freecamSettings.revealRadiusChunks()
                + " chunks once a player is at or below Y=" + freecamSettings.revealBelowY());

        // The scheduler and visibility manager reference each other: the manager receives the
        // scheduler in its constructor, and the scheduler receives the manager through
        // bindVisibility, which must happen before refreshScheduler.start().
        this.refreshScheduler = new ChunkRefreshScheduler(this, antifreecamConfig);
        this.visibilityService = new PlayerVisibilityManager(antifreecamConfig, refreshScheduler, dsConfig);
        refreshScheduler.bindVisibility(visibilityService);

        PacketEvents.getAPI().getEventManager().registerListener(new MaskedSpawnFilter(visibilityService));

        // Bind Anti-ESP rescan hook to visibility status change
        visibilityService.setMaskChangeHook(player -> {
            // The field is read at call time instead of being captured, and it must be non-null,
            // enabled and have a manager, so a mask change after the module is gone does nothing.
            AntiEspModule currentEspModule = this.antiEspModule;
            if (currentEspModule != null && currentEspModule.isEnabled() && currentEspModule.getManager() != null) {
                currentEspModule.getManager().rescan(player);
            }
        });

        // Initialize LuckPerms integration if present
        if (getServer().getPluginManager().getPlugin("LuckPerms") != null) {
            // A RuntimeException from the integration only logs a warning, which leaves
            // luckPermsIntegration null and the visibility manager without a LuckPerms binding.
            try {
                this.luckPermsIntegration = new LuckPermsIntegration(this);
                visibilityService.bindLuckPerms(luckPermsIntegration);
                getLogger().info("LuckPerms integration enabled.");
            } catch (RuntimeException exception) {
                getLogger().warning("LuckPerms is installed but its API is unavailable: " + exception.getMessage());
            }
        }

        // Initialize version manager
        this.versionManager = new VersionManager(getServer().getVersion());
        getLogger().info("VantaAC running on Minecraft " + versionManager.getFormattedVersion()
                + " (" + (versionManager.isSupported() ? "supported" : "unsupported") + ")");

        registerPlaceholderAPI();

        getServer().getPluginManager().registerEvents(new PlayerVisibilityListener(this, visibilityService), this);

        // One table, chosen from the server's protocol version, is shared by the chunk masker and
        // the block change filter, so both treat the same state ids as air.
        AirBlockStateIds airBlockIds = AirBlockStateIds.forVersion(
                PacketEvents.getAPI().getServerManager().getVersion().toClientVersion());
        ChunkPacketListener chunkPackets = new ChunkPacketListener(this, visibilityService, antifreecamConfig,
                new ChunkMasker(airBlockIds),
                // Notify anti-xray of every chunk sent to a player.
                (playerId, chunkX, chunkZ) -> {
                    // The manager is looked up on every chunk rather than once, so a module that
                    // is missing or has no manager simply skips the notification.
                    AntiXrayManager xray = getAntiXrayManager();
                    if (xray != null) {
                        xray.onChunkSent(playerId, chunkX, chunkZ);
                    }
                });
        // The chunk listener is registered at HIGHEST priority, while the spawn and block-change
        // filters use the default priority.
        PacketEvents.getAPI().getEventManager().registerListener(chunkPackets, PacketListenerPriority.HIGHEST);

        PacketEvents.getAPI().getEventManager().registerListener(
                new BlockChangeFilter(this, visibilityService, antifreecamConfig, dsConfig, airBlockIds));

        // Register commands
        PluginCommand vantaacCommand = getCommand("vantaac");
        // getCommand returns null when plugin.yml does not declare the command; in that case no
        // executor is attached and enabling continues.
        if (vantaacCommand != null) {
            AntiXrayCommand executor = new AntiXrayCommand(this);
            vantaacCommand.setExecutor(executor);
            vantaacCommand.setTabCompleter(executor);
        }

        // The scheduler is started only after visibility is bound and all listeners are
        // registered.
        refreshScheduler.start();

        // Track players already online if the plugin is enabled after startup or reloaded.
        getServer().getOnlinePlayers().forEach(player -> refreshScheduler.executeForEntity(player,
                () -> visibilityService.track(player)));
        // Runs updateAllPlayers after a 10-tick delay and then every 10 ticks (twice a second at
        // 20 TPS); the handle is kept so that onDisable can cancel it.
        visibilityTask = Scheduler.runTimer(this, this::updateAllPlayers, 10L, 10L);

        getLogger().info("VantaAC has been enabled!");
    }

    /**
     * Each player's location is read inside the task handed to executeForEntity, not in this loop,
     * so the update uses the position at the time the task runs.
     */
    private void updateAllPlayers() {
        for (Player player : getServer().getOnlinePlayers()) {
            refreshScheduler.executeForEntity(player, () ->
                    visibilityService.update(player, player.getLocation()));
        }
    }

    @Override
    public void onDisable() {
        // The timer is cancelled first so that no further updates are scheduled against visibility
        // state that is cleared below.
        if (visibilityTask != null) {
            visibilityTask.cancel();
            visibilityTask = null;
        }

        // Disable modules
        if (antiXrayModule != null) {
            antiXrayModule.onDisable();
        }
        if (antiEspModule != null) {
            antiEspModule.onDisable();
        }
        if (visibilityService != null) {
            visibilityService.clear();
        }
        if (refreshScheduler != null) {
            refreshScheduler.stop();
        }

        // Terminate PacketEvents
        PacketEvents.getAPI().terminate();

        getLogger().info("VantaAC has been disabled!");
    }

    /**
     * Gets the Anti-Xray module.
     *
     * @return the Anti-Xray module
     */
    public AntiXrayModule getAntiXrayModule() {
        return antiXrayModule;
    }

    /**
     * Gets the Anti-ESP module.
     *
     * @return the Anti-ESP module
     */
    public AntiEspModule getAntiEspModule() {
        return antiEspModule;
    }

    /**
     * Convenience method to get the Anti-Xray manager.
     *
     * @return the Anti-Xray manager
     */
    public AntiXrayManager getAntiXrayManager() {
        // Returns null both before the module exists and when the module has no manager; callers
        // such as the chunk-sent callback check for this.
        return antiXrayModule == null ? null : antiXrayModule.getManager();
    }

    /**
     * Gets the main configuration.
     *
     * @return the configuration
     */
    public DeepShieldConfig getDsConfig() {
        return dsConfig;
    }

    /**
     * @return the anti-freecam configuration loaded from config.yml
     */
    public ConfigurationManager getAntifreecamConfig() {
        return antifreecamConfig;
    }

    /**
     * @return the anti-freecam chunk refresh scheduler
     */
    public ChunkRefreshScheduler getRefreshScheduler() {
        return refreshScheduler;
    }

    /**
     * @return the anti-freecam player visibility service
     */
    public PlayerVisibilityManager getVisibilityService() {
        return visibilityService;
    }

    /**
     * @return LuckPerms integration, or {@code null} when LuckPerms is unavailable
     */
    public LuckPermsIntegration getLuckPermsIntegration() {
        return luckPermsIntegration;
    }

    /**
     * Gets the version manager.
     *
     * @return the version manager
     */
    public VersionManager getVersionManager() {
        return versionManager;
    }

    /**
     * Gets the message manager.
     *
     * @return the message manager
     */
    public MessageManager getMessageManager() {
        return messageManager;
    }

    /**
     * All PlaceholderAPI classes and the expansion class are loaded by name, and only after the
     * plugin check, so this class links without PlaceholderAPI present; registerExpansion is
     * static, hence the null receiver.
     */
    private void registerPlaceholderAPI() {
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return;
        }
        try {
            Class<?> apiClass = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            Method registerExpansion = apiClass.getMethod("registerExpansion",
                    apiClass.getClassLoader().loadClass("me.clip.placeholderapi.expansion.PlaceholderExpansion"));
            Object expansion = Class.forName("me.rendador.vantaac.placeholder.VantaACPlaceholder")
                    .getDeclaredConstructor(VantaACPlugin.class)
                    .newInstance(this);
            registerExpansion.invoke(null, expansion);
            getLogger().info("PlaceholderAPI integration enabled.");
        } catch (Throwable throwable) {
            // Catching Throwable means linkage errors such as NoClassDefFoundError also only log a
            // warning instead of aborting onEnable.
            getLogger().log(Level.WARNING, "Failed to register PlaceholderAPI placeholders", throwable);
        }
    }

    private void printBanner() {
        var console = getServer().getConsoleSender();

        if (!messageManager.getBoolean("banner.enabled", true)) {
            return;
        }

        // Each configured line is sent in the primary colour, followed by the subtitle and the
        // support line in the secondary colour and then a blank line.
        List<String> lines = messageManager.getStringList("banner.lines");
        for (String line : lines) {
            console.sendMessage(TextUtil.deserialize(line).color(ColorUtil.PRIMARY));
        }

        console.sendMessage(TextUtil.deserialize(messageManager.getString("banner.subtitle")).color(ColorUtil.SECONDARY));
        console.sendMessage(TextUtil.deserialize(messageManager.getString("banner.support")).color(ColorUtil.SECONDARY));
        console.sendMessage(Component.empty());
    }
}
