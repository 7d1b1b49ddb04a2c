/*
 * Starts and stops the periodic HPM publishing. scheduleHPMEventTask connects the task's socket
 * first, then runs the task on a dedicated Timer at once and after each period. setStop cancels
 * the timer before disconnecting, so no new run begins while the socket is torn down.
 */
package com.cisco.sensor.reporting.hpm;

import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class HPMEventTaskScheduler {

    private static Logger logger = LoggerFactory.getLogger(HPMEventTaskScheduler.class);
    /**
     * The default period of 60000 ms is one minute between runs.
     */
    private static final int DEFAULT_TIMER = 60000;

    @Autowired
    HPMEventTask hpmEventTask;

    private Timer hpmEventTimer;

    public void scheduleHPMEventTask() {
        logger.info(getClass().getName(), "HPMEventTaskScheduler.scheduleHPMEventTask() - Starts");
        hpmEventTask.connect();
        hpmEventTimer = new java.util.Timer("HPMEventTask");

        int eventTimerInMilliseconds = DEFAULT_TIMER;

        if (System.getProperty("HPM_EVENT_TIMER") != null) {
            try{
                // The system property HPM_EVENT_TIMER overrides the period in milliseconds. A
                // non-numeric value is logged and the default is kept.
                eventTimerInMilliseconds = Integer.parseInt(System.getProperty("HPM_EVENT_TIMER"));
            }catch(NumberFormatException e) {
                logger.warn(getClass().getName(),
                    "HPM_EVENT_TIMER property is not a valid integer");
            }
        }

        // The delay of 0 runs the first tick at once. Timer rejects a non-positive period with
        // IllegalArgumentException.
        hpmEventTimer.schedule(hpmEventTask, 0, eventTimerInMilliseconds);
        logger.info(getClass().getName(), "HPMEventTaskScheduler.scheduleHPMEventTask() - Ends");
    }

    public void setStop() {
        if (hpmEventTimer != null) {
            hpmEventTimer.cancel();
            hpmEventTask.disconnect();
        }
    }

}
