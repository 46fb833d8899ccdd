/* Stand-in for the Bukkit API: only what ContentGuard calls, run by the console server in stubs/. */
package org.bukkit.command;

import java.util.List;

/**
 * Bukkit's TabExecutor extends CommandExecutor and TabCompleter; this one declares both methods
 * itself.
 */
public interface TabExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
