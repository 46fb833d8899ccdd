/* Stand-in for the Bukkit API: only what ContentGuard calls, run by the console server in stubs/. */
package org.bukkit.event;

/** Handlers run in declaration order, NORMAL first. */
public enum EventPriority { NORMAL, HIGHEST, MONITOR }
