// Stand-in for Bukkit's file-backed configuration.
package org.bukkit.configuration.file;

import org.bukkit.configuration.Configuration;

public abstract class FileConfiguration extends Configuration {
}
