// Stand-in for Velocity's API (com.velocitypowered:velocity-api), which no registry reachable here serves.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the plugins' repeating tasks on one timer thread until the proxy shuts down.
 */
public class Scheduler {
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    /**
     * The plugin argument is ignored here, whereas Velocity ties each task to that plugin.
     */
    public TaskBuilder buildTask(Object plugin, Runnable task) { return new TaskBuilder(task); }

    public void shutdown() throws InterruptedException {
        timer.shutdownNow();
        timer.awaitTermination(10, TimeUnit.SECONDS);
    }

    /**
     * Holds a task and its period until it is scheduled.
     */
    public class TaskBuilder {
        private final Runnable task;
        private long period;
        private TimeUnit unit;

        private TaskBuilder(Runnable task) { this.task = task; }

        public TaskBuilder repeat(long period, TimeUnit unit) {
            this.period = period;
            this.unit = unit;
            return this;
        }

        /**
         * Runs the task now and then once each period; a failing run is printed and the next one
         * still comes.
         */
        public void schedule() {
            // Velocity's schedule returns a cancellable ScheduledTask, but this one returns
            // nothing.
            timer.scheduleAtFixedRate(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }, 0, period, unit);
        }
    }
}
