/*
 * Adds nothing of its own, so Folia tasks use PaperSchedulerAdapter's native calls unchanged.
 */
package dev.pelnonex.contentguard.core;

import org.bukkit.plugin.Plugin;

final class FoliaSchedulerAdapter extends PaperSchedulerAdapter {
    FoliaSchedulerAdapter(Plugin plugin, NativeSchedulerApi api) {
        super(plugin, api);
    }
}
