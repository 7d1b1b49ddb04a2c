/*
 * Job history record for a bootstrap job, holding progress counters, timing, the current task and
 * a list of per-step BootstrapEvent entries. The event list is persisted as one JSON string
 * through BootstrapEventConverter. The readable elapsed time is derived from the millisecond value
 * each time it is read.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.converters.BootstrapEventConverter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.neo4j.ogm.annotation.typeconversion.Convert;

public class BootstrapJobHistory extends JobHistoryEntity {


    public static final String BOOTSTRAP_JOB_HISTORY_KEY = "BootstrapJobHistory";

    /**
     * Exposed through getTimeRemainingInMillis and setTimeRemainingInMillis.
     */
    private long timeRemainingMillis;
    private long elapsedTimeInMillis;
    /**
     * Recomputed and overwritten by getElapsedTime on every call; this class has no setter for it.
     */
    private String elapsedTime;
    private int totalCount;
    private int finishedCount;
    private int progressPercent;
    private String currentTask;
    /**
     * Boxed, so it can be null when never set.
     */
    private Boolean postUpgrade;

    public Boolean getPostUpgrade() {
        return postUpgrade;
    }

    public void setPostUpgrade(Boolean postUpgrade) {
        this.postUpgrade = postUpgrade;
    }

    public long getTimeRemainingInMillis() {
        return timeRemainingMillis;
    }

    public void setTimeRemainingInMillis(long timeRemaining) {
        this.timeRemainingMillis = timeRemaining;
    }

    /**
     * Starts as an empty list, so a new history serializes to [] rather than null unless it is
     * replaced with null.
     */
    @Convert(BootstrapEventConverter.class)
    private List<BootstrapEvent> bootstrapEvents = new ArrayList<>();


    public String getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(String currentTask) {
        this.currentTask = currentTask;
    }

    public void setElapsedTimeInMillis(long time) {
        this.elapsedTimeInMillis = time;
    }

    public long getElapsedTimeInMillis() {
        return elapsedTimeInMillis;
    }

    /**
     * Example: 125000 ms gives "2m 5s" and 45000 ms gives "45s"; seconds are truncated, so 59999
     * ms gives "59s".
     */
    public String getElapsedTime() {
        Duration duration = Duration.ofMillis(getElapsedTimeInMillis());
        elapsedTime =
                duration.toMinutes() > 0 ?
                        String.format("%sm %ss", duration.toMinutes(), duration.getSeconds() % 60)
                        : (duration.getSeconds() + "s");
        return elapsedTime;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getFinishedCount() {
        return finishedCount;
    }

    public void setFinishedCount(int finishedCount) {
        this.finishedCount = finishedCount;
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    public void setProgressPercent(int progressPercent) {
        this.progressPercent = progressPercent;
    }

    public List<BootstrapEvent> getBootstrapEvents() {
        return bootstrapEvents;
    }

    public void setBootstrapEvents(List<BootstrapEvent> bootstrapEvents) {
        this.bootstrapEvents = bootstrapEvents;
    }


}
