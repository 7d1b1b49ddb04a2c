/*
 * Process-wide singleton over one daemon Timer thread. Every task runs on that thread, so a slow
 * task delays the ones behind it.
 */
package com.cisco.smx.reporting.monitor.communication.timeout;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the timeout and retry tasks of device requests once after a delay. A read timeout task is
 * registered under its session id so that the answer of the device can cancel it.
 */
public class CommunicationTaskScheduler {

    private static final CommunicationTaskScheduler scheduler = new CommunicationTaskScheduler();

    private final Timer timer = new Timer("CommunicationTaskScheduler", true);
    private final Map<Long, TimerTask> sessionTasks = new ConcurrentHashMap<Long, TimerTask>();

    private CommunicationTaskScheduler() {
    }

    public static CommunicationTaskScheduler getTaskScheduler() {
        return scheduler;
    }

    public void executeTaskOnce(TimerTask task, long delayMillis) {
        if (task instanceof HttpReadTimeoutTask) {
            // A second read timeout for the same session id replaces the first in the map, while
            // the first stays scheduled.
            sessionTasks.put(((HttpReadTimeoutTask) task).getSessionID(), task);
        }
        // Timer rejects a negative delay, so the delay is clamped to 0. A task object may be
        // scheduled only once, and nothing may be scheduled after shutDown.
        timer.schedule(task, Math.max(0, delayMillis));
    }

    public void cancelTask(long sessionID) {
        TimerTask task = sessionTasks.remove(sessionID);
        if (task != null) {
            task.cancel();
        }
    }

    public void shutDown() {
        timer.cancel();
        sessionTasks.clear();
    }
}
