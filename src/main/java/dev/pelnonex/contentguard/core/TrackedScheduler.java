/*
 * Tracks scheduled tasks so a platform scheduler can cancel whatever is still pending when it
 * closes. submit registers a PendingTask and asks the platform callback to schedule it, then
 * stores the cancellation hook that the callback returns. The platform later calls run or retired,
 * and close cancels every task still registered. A task's state moves once, either from PENDING to
 * RUNNING and then TERMINAL, or from PENDING straight to TERMINAL on cancel, so the action and the
 * retired callback exclude each other and each runs at most once. The pending set and the closed
 * flag are guarded by the set's monitor, and a task's cancellation fields by the task's own
 * monitor; no code holds one lock while taking the other.
 */
package dev.pelnonex.contentguard.core;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/** Thread-safe scheduler bookkeeping shared by platform implementations. */
abstract class TrackedScheduler implements ServerScheduler {
    private static final int PENDING = 0;
    private static final int RUNNING = 1;
    private static final int TERMINAL = 2;

    private final Set<PendingTask> pending = new HashSet<>();
    private boolean closed;

    protected final Task submit(
            Runnable action, Runnable retired, Function<PendingTask, Runnable> schedule) {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(retired, "retired");
        var task = new PendingTask(action, retired);
        synchronized (pending) {
            if (closed) throw new RejectedExecutionException("Server scheduler has closed");
            pending.add(task);
        }
        try {
            // If scheduling throws, cancel marks the task TERMINAL and drops it from the set; no
            // hook is attached yet, so none runs.
            task.attach(schedule.apply(task));
            return task;
        } catch (RuntimeException | Error failure) {
            task.cancel();
            throw failure;
        }
    }

    @Override
    public final void close() {
        PendingTask[] tasks;
        synchronized (pending) {
            closed = true;
            tasks = pending.toArray(PendingTask[]::new);
        }
        // Cancellation takes the task lock first; keeping the scheduler lock outside
        // that task operation preserves lock order and lets running tasks unregister.
        for (var task : tasks) task.cancel();
    }

    /** Handles the narrow race where execution/cancellation begins as submission returns. */
    protected final class PendingTask implements Task {
        private final Runnable action;
        private final Runnable retired;
        private final AtomicInteger state = new AtomicInteger(PENDING);
        private boolean cancelled;
        private Runnable cancellation;

        private PendingTask(Runnable action, Runnable retired) {
            this.action = action;
            this.retired = retired;
        }

        /**
         * If cancel won the race before the platform's hook arrived, the hook runs here outside
         * the lock; if the task already started, the hook is dropped because nothing is left to
         * cancel.
         */
        private void attach(Runnable cancellation) {
            boolean cancelNow;
            synchronized (this) {
                cancelNow = this.cancelled;
                if (!cancelNow && state.get() == PENDING) this.cancellation = cancellation;
            }
            if (cancelNow) cancellation.run();
        }

        void run() {
            finish(action);
        }

        void retired() {
            finish(retired);
        }

        private void finish(Runnable callback) {
            synchronized (pending) {
                // After close, or once the task has started or been cancelled, the callback is
                // skipped.
                if (closed || !state.compareAndSet(PENDING, RUNNING)) return;
                pending.remove(this);
            }
            try {
                callback.run();
            } finally {
                synchronized (this) {
                    state.set(TERMINAL);
                    cancellation = null;
                }
            }
        }

        @Override
        public boolean cancel() {
            Runnable callback;
            synchronized (this) {
                // cancel reports false once run or retired has claimed the task, so it never
                // competes with a started callback.
                if (!state.compareAndSet(PENDING, TERMINAL)) return false;
                cancelled = true;
                callback = cancellation;
                cancellation = null;
            }
            synchronized (pending) {
                pending.remove(this);
            }
            if (callback != null) callback.run();
            return true;
        }
    }
}
