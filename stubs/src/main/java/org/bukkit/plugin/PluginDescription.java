// Stand-in for Bukkit's plugin.yml description: name, main class, commands and permission defaults.
package org.bukkit.plugin;

import java.util.Map;

/** commands maps a command to its permission (null for none); permissionDefaults maps a node to true, false, op or not op. */
public record PluginDescription(String name, String version, String main,
        Map<String, String> commands, Map<String, String> permissionDefaults) {
}
