// Stand-in for the Bukkit API's JavaPlugin, set up by the stand-in server that creates it.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

import standin.StandInServer;

public abstract class JavaPlugin implements Plugin {
    private final StandInServer server = (StandInServer) Bukkit.getServer();
    private final File dataFolder = server.dataFolder();

    public Logger getLogger() {
        return Logger.getLogger(dataFolder.getName());
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public boolean isEnabled() {
        return server.isPluginEnabled(this);
    }

    public Server getServer() {
        return server;
    }
}
