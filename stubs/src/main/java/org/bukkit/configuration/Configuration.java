// Stand-in for Bukkit's root configuration, which may carry defaults (a plugin's bundled config.yml).
package org.bukkit.configuration;

public class Configuration extends ConfigurationSection {
    private Configuration defaults;

    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    Object defaultValue(String path) {
        return defaults == null ? null : defaults.get(path, null);
    }
}
