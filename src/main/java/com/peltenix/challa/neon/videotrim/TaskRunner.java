/*
 * Delayed tasks first wait on TIMER, a single scheduler thread, then go through enqueue, which
 * either starts them on the shared cached pool or parks them behind the running task of the same
 * serial. QUEUES is the shared state: a serial's key is present exactly while one of its tasks is
 * running or handed to a worker, and enqueue and next both hold the class lock when touching it.
 * When a task ends, runSerial asks next for the following task of its serial or lets next remove
 * the key.
 */
package com.peltenix.challa.neon.videotrim;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on background threads after their delay. Tasks with the same serial run one at a
 * time, in the order they came due; tasks of different serials may run at once.
 */
public class TaskRunner {

    /**
     * Daemon threads, so pending delayed or queued tasks never keep the process alive.
     */
    private static final ThreadFactory THREADS = runnable -> {
        Thread thread = new Thread(runnable, "TaskRunner");
        thread.setDaemon(true);
        return thread;
    };
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(THREADS);
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(THREADS);

    /** The waiting tasks of each serial that has one running. */
    private static final Map<String, ArrayDeque<Task>> QUEUES = new HashMap<>();

    public abstract static class Task {
        final String id;
        final long delayMs;
        final String serial;

        public Task(String id, long delayMs, String serial) {
            this.id = id;
            this.delayMs = delayMs;
            this.serial = serial;
        }

        public abstract void run();
    }

    public static void execute(final Task task) {
        if (task.delayMs > 0) {
            TIMER.schedule(() -> enqueue(task), task.delayMs, TimeUnit.MILLISECONDS);
        } else {
            enqueue(task);
        }
    }

    /**
     * Shares the class lock with next, so a task cannot be added between next finding the queue
     * empty and removing its key.
     */
    private static synchronized void enqueue(Task task) {
        ArrayDeque<Task> queue = QUEUES.get(task.serial);
        if (queue != null) {
            queue.add(task);
            return;
        }
        QUEUES.put(task.serial, new ArrayDeque<>());
        WORKERS.execute(() -> runSerial(task));
    }

    /**
     * The next task of the serial gets a worker of its own, so it runs even if this one throws.
     */
    private static void runSerial(Task task) {
        try {
            task.run();
        } finally {
            Task next = next(task.serial);
            if (next != null) {
                WORKERS.execute(() -> runSerial(next));
            }
        }
    }

    private static synchronized Task next(String serial) {
        ArrayDeque<Task> queue = QUEUES.get(serial);
        // The queue exists here, because the key stays until this method removes it.
        Task next = queue.poll();
        if (next == null) {
            QUEUES.remove(serial);
        }
        return next;
    }
}
