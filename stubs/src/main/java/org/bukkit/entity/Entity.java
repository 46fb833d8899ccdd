/* Stand-in for the Bukkit API: only what ContentGuard calls, run by the console server in stubs/. */
package org.bukkit.entity;

public interface Entity {
    boolean isValid();
}
