package com.cisco.ngfw.onbox;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper class to defer some actions until the system is started. The target of this class are the listeners who
 * maintain enough information in order to resume their operation at a later stage.
 */
public class StartupTasks {
    private static final Logger LOGGER = LoggerFactory.getLogger(StartupTasks.class);

    /**
     * This is to keep track of the promises.
     */
    private static class Task {
        private String description;
        private Runnable runnable;

        public Task(String description, Runnable runnable) {
            this.description = description;
            this.runnable = runnable;
        }

        public String getDescription() {
            return description;
        }

        public Runnable getRunnable() {
            return runnable;
        }
    }

    /**
     * Static lists shared JVM-wide and guarded by the class lock; both are cleared after run.
     */
    private static List<Task> todo = new ArrayList<>();
    private static boolean done = false;
    private static List<Task> subscribers = new ArrayList<>();

    /**
     * After done, the runnable runs at once on the caller's thread, still holding the class lock.
     */
    public synchronized static void nowOrLater(String description, Runnable runnable) {
        if( done ) {
            runnable.run();
        } else {
            LOGGER.info("System is not ready yet, queuing "+description);
            queue(description, runnable);
        }
    }

    /**
     * Unlike nowOrLater, queuing after done is an error rather than an immediate run.
     */
    public synchronized static void queue(String description, Runnable runnable) {
        if(done) {
            throw new IllegalArgumentException(String.format("System has already started and promises were fulfilled, cannot honor any more promises: %s", description));
        } else {
            todo.add(new Task(description, runnable));
        }
    }

    public synchronized static boolean done() {
        return done;
    }


    /**
     * Sign up to be notified when the system is almost up. This runs before the todo list is emptied.
     */
    public synchronized static void notifyOnRun(String description, Runnable runnable) {
        if(done) {
            throw new IllegalArgumentException("System has already started and promises were fulfilled, cannot honor any more promises");
        } else {
            subscribers.add(new Task(description, runnable));
        }
    }


    /**
     * Run all the promises.
     */
    public synchronized static void run() {
        // Each task's failure is logged and the rest still run.
        BiConsumer<List<Task>, String> consumer = (promises,purpose) -> {
            for( int i = 0; i < promises.size(); i++ ) {
                Task promise = promises.get(i);
                try {
                    LOGGER.info(purpose+":"+promise.description);
                    promise.runnable.run();
                } catch (Exception e) {
                    LOGGER.error("Failed "+purpose+":"+promise.description,e);
                }
            }
        };
        // Deferred tasks run before subscribers, so the system-ready notification sees their
        // effects.
        consumer.accept(todo, "Running Deferred Execution");
        consumer.accept(subscribers, "Notifying Subscriber");

        todo.clear();
        subscribers.clear();

        // Done is set only at the end. A task calling nowOrLater during run queues into the list
        // being iterated, and it runs later in the same pass, before the clear.
        setDone(true);
    }

    /**
     * Public, so callers can mark startup done without running the queued tasks, or reset it.
     */
    public static synchronized void setDone(Boolean status) {
        done = status;
    }
}
