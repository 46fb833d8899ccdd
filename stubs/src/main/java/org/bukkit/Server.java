/* Stand-in for the Bukkit API: only what ContentGuard calls, run by the console server in stubs/. */
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    String getBukkitVersion();

    BukkitScheduler getScheduler();

    boolean isPrimaryThread();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();
}
