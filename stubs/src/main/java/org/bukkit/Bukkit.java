// Stand-in for the Paper/Folia API's Bukkit: only the members this plug-in and bStats call.
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    // Folia's global region scheduler; the stand-in server is its own.
    public static Object getGlobalRegionScheduler() {
        return server;
    }
}
