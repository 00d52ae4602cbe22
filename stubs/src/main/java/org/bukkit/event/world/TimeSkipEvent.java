// Stand-in for the Bukkit API's TimeSkipEvent: only the members this plug-in calls.
package org.bukkit.event.world;

import org.bukkit.World;

public class TimeSkipEvent {
    private final World world;
    private final long skipAmount;
    private boolean cancelled;

    /**
     * Bukkit's constructor also takes a SkipReason, which this stub leaves out.
     */
    public TimeSkipEvent(World world, long skipAmount) {
        this.world = world;
        this.skipAmount = skipAmount;
    }

    public World getWorld() {
        return world;
    }

    public long getSkipAmount() {
        return skipAmount;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
