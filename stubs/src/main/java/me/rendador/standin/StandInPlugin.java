// Part of the stand-in Paper server: a plugin the server itself provides (LuckPerms, PlaceholderAPI), always enabled.
package me.rendador.standin;

import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class StandInPlugin implements Plugin {
    private final Server server;
    private final String name;

    public StandInPlugin(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
