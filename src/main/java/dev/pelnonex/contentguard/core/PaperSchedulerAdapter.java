/*
 * Schedules tasks through the native handles held in NativeSchedulerApi. Each method gives submit
 * a starter that wraps the task's run in a Consumer ignoring its ScheduledTask argument. The
 * starter calls the matching scheduler method reflectively and returns a Runnable that cancels the
 * returned handle.
 */
package dev.pelnonex.contentguard.core;

import java.util.Objects;
import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

class PaperSchedulerAdapter extends TrackedScheduler {
    private final Plugin plugin;
    private final NativeSchedulerApi api;

    PaperSchedulerAdapter(Plugin plugin, NativeSchedulerApi api) {
        this.plugin = plugin;
        this.api = api;
    }

    @Override
    public Task global(Runnable action) {
        return submit(action, () -> {}, task -> {
            Consumer<Object> callback = ignored -> task.run();
            return cancellation(NativeSchedulerApi.invoke(
                    api.globalRun(), api.global(), plugin, callback));
        });
    }

    @Override
    public Task region(World world, int chunkX, int chunkZ, Runnable action) {
        Objects.requireNonNull(world, "world");
        return submit(action, () -> {}, task -> {
            Consumer<Object> callback = ignored -> task.run();
            return cancellation(NativeSchedulerApi.invoke(api.regionRun(), api.region(),
                    plugin, world, chunkX, chunkZ, callback));
        });
    }

    @Override
    public Task entity(Entity entity, Runnable action, Runnable retired) {
        Objects.requireNonNull(entity, "entity");
        return submit(action, retired, task -> {
            // The entity's own scheduler is fetched when the task is started, and task::retired is
            // passed as the callback for an entity removed before the task runs.
            Object owner = NativeSchedulerApi.invoke(api.entityGetter(), entity);
            Consumer<Object> callback = ignored -> task.run();
            Object handle = NativeSchedulerApi.invoke(api.entityRun(), owner,
                    plugin, callback, (Runnable) task::retired);
            // A null handle is treated as the entity already being gone: retired runs at once and
            // cancelling does nothing.
            if (handle == null) {
                task.retired();
                return () -> {};
            }
            return cancellation(handle);
        });
    }

    @Override
    public Task async(Runnable action) {
        return submit(action, () -> {}, task -> {
            Consumer<Object> callback = ignored -> task.run();
            return cancellation(NativeSchedulerApi.invoke(
                    api.asyncRun(), api.async(), plugin, callback));
        });
    }

    private Runnable cancellation(Object handle) {
        // Global, region and async scheduling must yield a handle; a null one fails here rather
        // than producing a cancel with no target.
        Objects.requireNonNull(handle, "Scheduler returned no task handle");
        return () -> NativeSchedulerApi.invoke(api.taskCancel(), handle);
    }
}
