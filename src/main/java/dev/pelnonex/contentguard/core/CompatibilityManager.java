/*
 * Probes the server once through CoreDetector and builds the matching scheduler adapter, keeping
 * the detected CoreInfo beside it; closing the manager closes the scheduler.
 */
package dev.pelnonex.contentguard.core;

import org.bukkit.plugin.Plugin;

/** Binds a Bukkit, Paper or Folia scheduler and records the detected core. */
public record CompatibilityManager(CoreInfo info, ServerScheduler scheduler) implements AutoCloseable {
    public static CompatibilityManager initialize(Plugin plugin) {
        CoreDetector.Detection detection = new CoreDetector().inspect(plugin.getServer());
        // Detection sets the BukkitScheduler only for the Bukkit branch and the native API only
        // for the Paper and Folia branches.
        ServerScheduler scheduler = switch (detection.adapter()) {
            case BUKKIT -> new BukkitSchedulerAdapter(plugin, detection.bukkit());
            case PAPER -> new PaperSchedulerAdapter(plugin, detection.nativeApi());
            case FOLIA -> new FoliaSchedulerAdapter(plugin, detection.nativeApi());
        };
        return new CompatibilityManager(detection.info(), scheduler);
    }

    @Override
    public void close() {
        scheduler.close();
    }
}
