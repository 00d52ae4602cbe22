// Stand-in for the Bukkit API's Server: only the members this plug-in calls.
package org.bukkit;

import java.util.List;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    List<World> getWorlds();

    BukkitScheduler getScheduler();
}
