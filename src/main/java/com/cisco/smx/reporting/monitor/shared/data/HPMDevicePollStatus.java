/*
 * Poll status value object, always keyed DEVICE_POLL_STATUS: the outcome, the command it concerns,
 * an optional failure reason and a flag saying whether polling is still in progress. The shorter
 * constructor leaves the reason null. The flag starts true and is the only field that can change
 * after construction.
 */
package com.cisco.smx.reporting.monitor.shared.data;

/**
 * Status of the latest poll of a device: the outcome, the command polled and why it failed.
 */
public class HPMDevicePollStatus extends HPMData {

    private static final long serialVersionUID = 1L;

    private PollStatus status;
    private String command;
    private String failedReason;
    private boolean pollingInProgress = true;

    public HPMDevicePollStatus(long deviceID, long pollTimeStamp, PollStatus status, String command) {
        this(deviceID, pollTimeStamp, status, command, null);
    }

    public HPMDevicePollStatus(long deviceID, long pollTimeStamp, PollStatus status, String command, String failedReason) {
        super(deviceID, pollTimeStamp, HPMValueObjectKeys.DEVICE_POLL_STATUS);
        this.status = status;
        this.command = command;
        this.failedReason = failedReason;
    }

    public PollStatus getStatus() {
        return status;
    }

    public String getCommand() {
        return command;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public boolean isPollingInProgress() {
        return pollingInProgress;
    }

    public void setPollingInProgress(boolean pollingInProgress) {
        this.pollingInProgress = pollingInProgress;
    }

    @Override
    public String toString() {
        // Unlike the base toString, this one leaves out the poll time.
        return "Value Object: [ Key = " + getKey() + " , Device = " + getDeviceID() + " , Status = " + status
                + " , Command = " + command + " , Reason = " + failedReason + " , In progress = " + pollingInProgress + " ]";
    }
}
