/*
 * Loads messages.yml from the plugin data folder, copying the bundled default when it is absent.
 * It serves entries as placeholder-substituted strings, Adventure components, lists, booleans and
 * colors. The constructor calls reload, so the configuration and cached prefix exist before any
 * getter runs, and reload can be called again to pick up edits. getComponent and getRawComponent
 * both build on getString and differ only in whether the cached prefix is prepended.
 */
package me.rendador.vantaac.util;

import java.io.File;
import java.util.List;

import me.rendador.vantaac.VantaACPlugin;
import me.rendador.vantaac.manager.DeepShieldConfig;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Zentraler Service fuer YAML-Nachrichten und Farben.
 */
public final class MessageManager {

    private final VantaACPlugin plugin;
    private final DeepShieldConfig config;
    private FileConfiguration messagesConfig;
    /**
     * Parsed once per reload, so a changed prefix in the file only appears after reload.
     */
    private Component prefix;

    public MessageManager(VantaACPlugin plugin, DeepShieldConfig config) {
        this.plugin = plugin;
        this.config = config;
        this.reload();
    }

    public void reload() {
        File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            // Passing false keeps any existing file untouched; with the exists check this only
            // runs when the file is missing.
            plugin.saveResource("messages.yml", false);
        }
        this.messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
        this.prefix = TextUtil.deserialize(messagesConfig.getString("prefix", "&#00B5FF&lVANTAAC &#9B9B9B » "));
    }

    public Component getPrefix() {
        return prefix;
    }

    public String getString(String path, String... placeholders) {
        String raw = messagesConfig.getString(path, "");
        // A missing or empty entry short-circuits to "", so getComponent then returns just the
        // prefix.
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        // Placeholders come as key/value pairs: getString(path, "player", name) replaces %player%
        // with name. A trailing key with no value is ignored.
        for (int i = 0; i < placeholders.length; i += 2) {
            if (i + 1 < placeholders.length) {
                raw = raw.replace("%" + placeholders[i] + "%", placeholders[i + 1]);
            }
        }
        return raw;
    }

    public Component getComponent(String path, String... placeholders) {
        String raw = getString(path, placeholders);
        Component component = TextUtil.deserialize(raw);
        return prefix.append(component);
    }

    public Component getRawComponent(String path, String... placeholders) {
        String raw = getString(path, placeholders);
        return TextUtil.deserialize(raw);
    }

    public List<String> getStringList(String path) {
        return messagesConfig.getStringList(path);
    }

    public boolean getBoolean(String path, boolean defaultValue) {
        return messagesConfig.getBoolean(path, defaultValue);
    }

    public Component statusText(String statusText) {
        return TextUtil.deserialize(statusText);
    }

    public TextColor getColor(String path) {
        // A missing key gives white directly; a present but unparseable value also ends up white
        // through ColorUtil.hex.
        String hex = messagesConfig.getString(path, null);
        if (hex == null) {
            return ColorUtil.WHITE;
        }
        return ColorUtil.hex(hex);
    }
}
