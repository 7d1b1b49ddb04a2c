/*
 * Mutable carrier filled in through setters. The device uid and the polled time together give the
 * poll key that ties it to one cycle's cached entries, so both must be set before getPollKey or
 * toString is used.
 */
package com.cisco.smx.reporting.monitor.data.processor;

import com.cisco.smx.reporting.monitor.shared.HPMServerUtil;
import com.cisco.smx.reporting.monitor.shared.data.PollStatus;

import java.util.List;

import model.Model;

/**
 * What the data collection framework hands to the processing threads for one polled command of
 * a device (or, with the end-of-poll-cycle flag, for the end of a device's poll cycle). The
 * response itself is cached under the poll key and the command id.
 */
public class HPMDataCollectionObj {

    private Model.Device device;
    /**
     * Boxed, and -1 until setCommandID is called.
     */
    private Integer commandID = -1;
    /**
     * Part of the poll key, so all objects of one cycle need the same value to find each other's
     * cache entries.
     */
    private long polledTime;
    private List<Integer> commandList;
    /**
     * Null until setStatus is called; the failure reason below is likewise null until set.
     */
    private PollStatus status;
    private boolean validResponse;
    /**
     * Both flags start false.
     */
    private boolean endOfPollCycle;
    private String failedCommandReason;
    private int vpnConfigType;

    public Model.Device getDevice() {
        return device;
    }

    public void setDevice(Model.Device device) {
        this.device = device;
    }

    /**
     * Without a device the id is 0 and the name is null, and the poll key is then built from 0.
     */
    public long getDeviceID() {
        return device == null ? 0 : device.getUid();
    }

    public String getDeviceName() {
        return device == null ? null : device.getHostname();
    }

    public Integer getCommandID() {
        return commandID;
    }

    /**
     * Takes an int that is boxed into the field, so getCommandID never returns null.
     */
    public void setCommandID(int commandID) {
        this.commandID = commandID;
    }

    public long getPolledTime() {
        return polledTime;
    }

    public void setPolledTime(long polledTime) {
        this.polledTime = polledTime;
    }

    /**
     * @return the key of this device's poll cycle, under which its responses and attributes are
     *         cached
     */
    public String getPollKey() {
        return HPMServerUtil.getPollPrefix(getDeviceID(), polledTime);
    }

    public List<Integer> getCommandList() {
        return commandList;
    }

    public void setCommandList(List<Integer> commandList) {
        this.commandList = commandList;
    }

    public PollStatus getStatus() {
        return status;
    }

    public void setStatus(PollStatus status) {
        this.status = status;
    }

    public boolean isValidResponse() {
        return validResponse;
    }

    public void setValidResponse(boolean validResponse) {
        this.validResponse = validResponse;
    }

    public boolean isEndOfPollCycle() {
        return endOfPollCycle;
    }

    public void setEndOfPollCycle(boolean endOfPollCycle) {
        this.endOfPollCycle = endOfPollCycle;
    }

    public String getFailedCommandReason() {
        return failedCommandReason;
    }

    public void setFailedCommandReason(String failedCommandReason) {
        this.failedCommandReason = failedCommandReason;
    }

    /**
     * @return 0 without VPN, 1 site-to-site, 2 remote access, 3 both
     */
    public int getVpnConfigType() {
        return vpnConfigType;
    }

    /**
     * Takes the type code, not a flag; any non-zero code, such as 2 or 3, makes isVpnConfigured
     * true.
     */
    public void setVpnConfigured(int vpnConfigType) {
        this.vpnConfigType = vpnConfigType;
    }

    public boolean isVpnConfigured() {
        return vpnConfigType != 0;
    }

    @Override
    public String toString() {
        return "HPMDataCollectionObj [device=" + getDeviceName() + ", pollKey=" + getPollKey() + ", commandID="
                + commandID + ", status=" + status + ", endOfPollCycle=" + endOfPollCycle + "]";
    }
}
