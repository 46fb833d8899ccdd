/*
 * Subclasses TrackedScheduler so that each kind of task goes through global, which hands submit a
 * dispatcher that only queues the wrapped task and returns a canceller counting calls. The test
 * then runs the queue by hand to prove that cancelled tasks and tasks pending at close never run
 * and that close refuses new tasks.
 */
package dev.pelnonex.contentguard.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;

class TrackedSchedulerTest {
    private final List<Runnable> queued = new ArrayList<>();
    private final AtomicInteger cancelled = new AtomicInteger();
    private final TrackedScheduler scheduler = new TrackedScheduler() {
        @Override
        public Task global(Runnable action) {
            // The dispatcher queues the wrapped task instead of running it, and its returned
            // canceller adds one to cancelled.
            return submit(action, () -> {}, task -> {
                queued.add(task::run);
                return cancelled::incrementAndGet;
            });
        }

        @Override
        public Task region(World world, int chunkX, int chunkZ, Runnable action) {
            return global(action);
        }

        @Override
        public Task entity(Entity entity, Runnable action, Runnable retired) {
            return global(action);
        }

        @Override
        public Task async(Runnable action) {
            return global(action);
        }
    };

    @Test
    void cancelledOrClosedTasksNeverRun() {
        AtomicInteger runs = new AtomicInteger();
        ServerScheduler.Task first = scheduler.global(runs::incrementAndGet);
        ServerScheduler.Task second = scheduler.global(runs::incrementAndGet);
        scheduler.global(runs::incrementAndGet);
        // Cancelling before the run succeeds and calls the canceller once.
        assertTrue(first.cancel());
        queued.get(0).run();
        queued.get(1).run();
        // second has already run, so cancel returns false and calls no canceller.
        assertFalse(second.cancel());
        // close cancels the third task, still pending, which is the second canceller call.
        scheduler.close();
        queued.get(2).run();
        // Only second ran, and the canceller was called for first and third.
        assertEquals(1, runs.get());
        assertEquals(2, cancelled.get());
        assertThrows(RejectedExecutionException.class, () -> scheduler.global(runs::incrementAndGet));
    }
}
