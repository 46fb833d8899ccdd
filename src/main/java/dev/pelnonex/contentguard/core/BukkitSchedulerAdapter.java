/*
 * Runs scheduled work through the plain BukkitScheduler: async tasks go off-thread, and every
 * other task, region tasks included, runs on the main server thread. Each method passes submit a
 * function that schedules the given task and yields the Bukkit task's cancel.
 */
package dev.pelnonex.contentguard.core;

import java.util.Objects;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

final class BukkitSchedulerAdapter extends TrackedScheduler {
    private final Plugin plugin;
    private final BukkitScheduler scheduler;

    BukkitSchedulerAdapter(Plugin plugin, BukkitScheduler scheduler) {
        this.plugin = plugin;
        this.scheduler = scheduler;
    }

    @Override
    public Task global(Runnable action) {
        return submit(action, () -> {}, task -> scheduler.runTask(plugin, task::run)::cancel);
    }

    @Override
    public Task region(World world, int chunkX, int chunkZ, Runnable action) {
        Objects.requireNonNull(world, "world");
        return global(action);
    }

    @Override
    public Task entity(Entity entity, Runnable action, Runnable retired) {
        Objects.requireNonNull(entity, "entity");
        return submit(action, retired, task -> scheduler.runTask(plugin, () -> {
            // Liveness is checked when the task runs, not when it is scheduled: a player must
            // still be online and other entities still valid, otherwise retired runs instead.
            boolean active = entity instanceof Player player ? player.isOnline() : entity.isValid();
            if (active) {
                task.run();
            } else {
                task.retired();
            }
        })::cancel);
    }

    @Override
    public Task async(Runnable action) {
        return submit(action, () -> {}, task -> scheduler.runTaskAsynchronously(plugin, task::run)::cancel);
    }
}
