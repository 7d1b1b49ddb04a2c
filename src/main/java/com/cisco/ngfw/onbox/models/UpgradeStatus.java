/*
 * Carries a snapshot of an upgrade: its state, package, versions, cancel and retry flags,
 * messages, times, progress counters and a list of UpgradeStatusMessage entries. Within this class
 * only the state, through the constructor, and the message list, through its setter, can be
 * assigned; the other fields have getters only. Equality checks the inherited uuid and version
 * plus every field declared here.
 */
package com.cisco.ngfw.onbox.models;

import java.util.ArrayList;
import java.util.Objects;

public class UpgradeStatus extends OperationalEntity {
    public enum UpdateState {IN_PROGRESS, FAILED, COMPLETED}

    private UpdateState state = null;

    private String upgradePackageFilename = null;

    private String updateType = null;

    private String baseVersion = null;

    private String targetVersion = null;

    /**
     * These defaults mean a fresh status reports that cancel is possible and retry is not.
     */
    private Boolean canCancel = true;

    private Boolean canRetry = false;

    private Boolean cancelOnFailure = false;

    private String message = null;

    private String detailedFailure = null;

    private String startTime = null;

    private String endTime = null;

    private int progressPercent = 0;

    /**
     * Starts at -1 rather than 0, so a fresh object can be told apart from one that reports zero
     * seconds left.
     */
    private int timeRemainingInSeconds = -1;

    private int elapsedTimeInSeconds = 0;

    private ArrayList<UpgradeStatusMessage> cumulativeMessages = new ArrayList<UpgradeStatusMessage>();

    @Override
    public int hashCode() {
        // Hashes the string from toString, so each call builds that string and the hash follows
        // whatever it includes.
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UpgradeStatus)) return false;

        UpgradeStatus other = (UpgradeStatus) obj;
        // Objects.equals treats two nulls as equal, so objects whose uuid and version are both
        // null on each side still pass these checks.
        if (!Objects.equals(getUuid(), other.getUuid())) return false;
        if (!Objects.equals(getVersion(), other.getVersion())) return false;

        if (!Objects.equals(state, other.state)) return false;
        if (!Objects.equals(upgradePackageFilename, other.upgradePackageFilename)) return false;
        if (!Objects.equals(updateType, other.updateType)) return false;
        if (!Objects.equals(baseVersion, other.baseVersion)) return false;
        if (!Objects.equals(targetVersion, other.targetVersion)) return false;
        if (!Objects.equals(canCancel, other.canCancel)) return false;
        if (!Objects.equals(canRetry, other.canRetry)) return false;
        if (!Objects.equals(cancelOnFailure, other.cancelOnFailure)) return false;
        if (!Objects.equals(message, other.message)) return false;
        if (!Objects.equals(detailedFailure, other.detailedFailure)) return false;
        if (!Objects.equals(endTime, other.endTime)) return false;
        if (!Objects.equals(startTime, other.startTime)) return false;
        if (!Objects.equals(progressPercent, other.progressPercent)) return false;
        if (!Objects.equals(timeRemainingInSeconds, other.timeRemainingInSeconds)) return false;
        if (!Objects.equals(elapsedTimeInSeconds, other.elapsedTimeInSeconds)) return false;
        // ArrayList equality is order sensitive, so lists holding the same messages in a different
        // order make the objects unequal.
        if (!Objects.equals(cumulativeMessages, other.cumulativeMessages)) return false;
        return true;
    }

    public UpgradeStatus() {}
    public UpgradeStatus(UpdateState st) {
        state = st;
    }
    public UpdateState getState() {
        return state;
    }

    public String getUpgradePackageFilename() { return upgradePackageFilename;}
    public String getUpdateType() { return updateType;}
    public String getBaseVersion() { return baseVersion;}
    public String getTargetVersion() { return targetVersion;}
    public Boolean getCanCancel() { return canCancel;}
    public Boolean getCanRetry() { return canRetry;}
    public Boolean getCancelOnFailure() { return cancelOnFailure;}
    public String getMessage() { return message;}
    public String getDetailedFailure() {return detailedFailure;}
    public String getStartTime() {return startTime;}
    public String getEndTime() {return endTime;}
    public int getProgressPercent() {return progressPercent;}
    public int getTimeRemainingInSeconds() {return timeRemainingInSeconds;}
    public int getElapsedTimeInSeconds() {return elapsedTimeInSeconds;}
    /**
     * Returns the stored list itself, so a caller adding to it changes this object's equality
     * result.
     */
    public ArrayList<UpgradeStatusMessage> getCumulativeMessages() {return cumulativeMessages;}

    public void setCumulativeMessages(ArrayList<UpgradeStatusMessage> msgs) { cumulativeMessages = msgs;}
}
