package com.cisco.ngfw.onbox;

/**
 * Lets the application hold back StartupTasks until it calls run() itself.
 */
public interface NgfwStartupTaskStrategy {
    /**
     *
     * @return if true the starter should wait for an explicit call to {@link StartupTasks#run()} to run all tasks
     */
    boolean await();
}
