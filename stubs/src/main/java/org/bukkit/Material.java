/* Stand-in for the Bukkit API: only what ContentGuard calls, run by the console server in stubs/. */
package org.bukkit;

/**
 * Only two constants; Bukkit's Material lists every block and item.
 */
public enum Material { WRITABLE_BOOK, WRITTEN_BOOK }
