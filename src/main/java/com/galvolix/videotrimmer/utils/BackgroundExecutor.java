/*
 * Keeps every submitted task in one static list guarded by the class lock. execute adds the task
 * and stores its Future, a finished run removes it through done, and cancelAll removes and cancels
 * every task whose id matches.
 */
package com.galvolix.videotrimmer.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs tasks off the main thread. Each task carries an id, so all pending and running tasks of one
 * id can be cancelled together.
 */
public final class BackgroundExecutor {

    /**
     * One pool shared by all callers for the life of the process, with max(2, cores) threads. For
     * example, 1 core gives 2 threads and 8 cores give 8.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()));
    private static final List<Task> TASKS = new ArrayList<>();

    private BackgroundExecutor() {
    }

    /**
     * Adding the task and storing its future happen under one lock, so cancelAll never finds a
     * listed task without its future. A task that starts at once waits in done until this returns.
     */
    public static synchronized void execute(Task task) {
        TASKS.add(task);
        task.future = EXECUTOR.submit(task);
    }

    /**
     * Cancels every task with this id; a running task is interrupted only when mayInterruptIfRunning
     * is set.
     */
    public static synchronized void cancelAll(String id, boolean mayInterruptIfRunning) {
        for (Iterator<Task> it = TASKS.iterator(); it.hasNext(); ) {
            Task task = it.next();
            // id must not be null, or equals throws; task ids are never null, because the
            // constructor turns null into "".
            if (id.equals(task.id)) {
                it.remove();
                if (task.future != null) {
                    // A task that has not started never runs after this; a running one is
                    // interrupted only when mayInterruptIfRunning is true. Its later done call
                    // finds nothing left to remove.
                    task.future.cancel(mayInterruptIfRunning);
                }
            }
        }
    }

    private static synchronized void done(Task task) {
        TASKS.remove(task);
    }

    public abstract static class Task implements Runnable {

        private final String id;
        private Future<?> future;

        public Task(String id) {
            // A null id is stored as "", so it matches cancelAll("").
            this.id = id == null ? "" : id;
        }

        @Override
        public final void run() {
            try {
                execute();
            } finally {
                // In finally, so the task leaves the list even when execute throws.
                done(this);
            }
        }

        public abstract void execute();
    }
}
