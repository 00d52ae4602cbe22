// Stand-in for the Bukkit API's Plugin: only the members this plug-in and bStats call.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    void onEnable();

    void onDisable();

    Logger getLogger();

    File getDataFolder();

    boolean isEnabled();
}
