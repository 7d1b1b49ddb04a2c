/*
 * Carries one readiness-check report as Jackson builds it from the status script's JSON. It holds
 * the overall state, the versions and file name, progress and timing counters, script totals, and
 * two message lists. Only startTime and endTime have setters. UpgradeReadinessUtils uses those
 * setters to replace the parsed ISO text with its DateUtils form. The other fields are exposed
 * through getters alone.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import java.util.ArrayList;

/**
 * This is the main POJO that Upgrade Readiness Check Status use, it is generated from the status
 * reported by the readiness check.
 */
public class UpgradeReadinessCheckStatus extends OperationalEntity {

    public enum ReadinessStates {
        IN_PROGRESS,
        FAILED,
        SUCCESS
    }

    /**
     * Null until set from the JSON. A state string must match one of IN_PROGRESS, FAILED or
     * SUCCESS exactly for Jackson to map it.
     */
    private ReadinessStates state = null;

    /**
     * NgfwSafeHtml with whitelist NONE marks each annotated text field as not allowed to hold
     * HTML, reported under VAL.shouldNotContainHTML.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String filename = null;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String baseVersion = null;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String targetVersion = null;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String message = null;

    private int progressPercent = 0;

    /**
     * Holds the raw ISO_LOCAL_DATE_TIME text after parsing, and the DateUtils form once
     * modifyTimeStamp has converted it.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String startTime = null;

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String endTime = null;

    /**
     * The counters default to 0, so a field absent from the JSON reads as zero rather than
     * failing.
     */
    private int timeRemainingInSeconds = 0;

    private int elapsedTimeInSeconds = 0;

    private int totalScripts = 0;

    private int failedScripts = 0;

    public ArrayList<UpgradeReadinessStatusDetailedFailureMessage> getDetailedFailures() {
        return detailedFailures;
    }

    /**
     * Both lists start empty rather than null, so their getters return an empty list when the JSON
     * omits them. The getters return the live list, so a caller that changes it changes this
     * object.
     */
    private ArrayList<UpgradeReadinessStatusDetailedFailureMessage> detailedFailures = new ArrayList<>();

    private ArrayList<UpgradeStatusMessage> cumulativeMessages = new ArrayList<>();

    public ReadinessStates getState() {
        return state;
    }

    public String getFilename() {
        return filename;
    }

    public String getBaseVersion() {
        return baseVersion;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public String getMessage() {
        return message;
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getTimeRemainingInSeconds() {
        return timeRemainingInSeconds;
    }

    public int getElapsedTimeInSeconds() {
        return elapsedTimeInSeconds;
    }

    public ArrayList<UpgradeStatusMessage> getCumulativeMessages() {
        return cumulativeMessages;
    }

    public int getTotalScripts() {
        return totalScripts;
    }

    public int getFailedScripts() {
        return failedScripts;
    }
}
