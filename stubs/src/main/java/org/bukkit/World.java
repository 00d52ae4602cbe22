// Stand-in for the Bukkit API's World: only the members this plug-in calls.
package org.bukkit;

import java.util.UUID;

public interface World {
    UUID getUID();

    long getFullTime();

    void setFullTime(long time);
}
