// Stand-in for the Bukkit API's BukkitTask: only the members this plug-in calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
