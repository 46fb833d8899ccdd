/* Stand-in for the Bukkit API: only what ContentGuard calls, run by the console server in stubs/. */
package org.bukkit.plugin;

import org.bukkit.Server;

public interface Plugin {
    Server getServer();

    boolean isEnabled();
}
