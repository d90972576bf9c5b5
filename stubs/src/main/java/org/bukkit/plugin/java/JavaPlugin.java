// Stand-in for Bukkit's JavaPlugin: data folder, bundled resources, config.yml and plugin.yml commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescription;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescription description;
    private File dataFolder;
    private ClassLoader resources;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    /** Called once by the server's plugin loader right after the main class is constructed. */
    public final void init(Server server, PluginDescription description, File dataFolder, ClassLoader resources) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.resources = resources;
        // A plain named logger; Bukkit's PluginLogger also prefixes each message with the plugin's
        // name.
        this.logger = Logger.getLogger(description.name());
    }

    @Override
    public String getName() {
        return description.name();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /** Runs onEnable or onDisable as the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public InputStream getResource(String name) {
        return resources.getResourceAsStream(name);
    }

    /** Copies a bundled resource into the data folder; an existing file is kept unless replace is set. */
    public void saveResource(String name, boolean replace) {
        File target = new File(dataFolder, name);
        try (InputStream input = getResource(name)) {
            if (input == null) {
                throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
            }
            if (target.exists() && !replace) {
                getLogger().warning("Could not save " + target.getName() + " to " + target + " because " + target.getName() + " already exists.");
                return;
            }
            Files.createDirectories(target.getParentFile().toPath());
            Files.write(target.toPath(), input.readAllBytes());
        } catch (IOException exception) {
            // A write error is thrown here; Bukkit logs it and returns.
            throw new IllegalStateException("Could not save " + name, exception);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml from the data folder, with the bundled one as defaults. */
    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream bundled = getResource("config.yml");
        if (bundled != null) {
            loaded.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(bundled, StandardCharsets.UTF_8)));
        }
        config = loaded;
    }

    public PluginCommand getCommand(String name) {
        return server.getPluginManager().getCommand(name, this);
    }
}
