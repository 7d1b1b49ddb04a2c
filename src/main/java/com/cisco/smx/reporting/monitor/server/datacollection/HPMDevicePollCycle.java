/*
 * Tracks one device poll cycle with two copies of its command list: a queue that hands out each
 * command once to senders, and a set that drops commands as they are answered. Both are guarded by
 * the object's lock, so sender threads and response threads can share a cycle, and completion does
 * not depend on the order of sending.
 */
package com.cisco.smx.reporting.monitor.server.datacollection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import model.Model;

/**
 * One poll cycle of a device: the commands still to send and those sent and not yet answered.
 * The cycle is complete when every command has been answered.
 */
public class HPMDevicePollCycle {

    private final Model.Device device;
    private final long pollTimeStamp;
    private final List<Integer> commandList;
    private final LinkedList<Integer> toExecute;
    private final Set<Integer> outstanding;

    public HPMDevicePollCycle(Model.Device device, long pollTimeStamp, List<Integer> commandList) {
        this.device = device;
        this.pollTimeStamp = pollTimeStamp;
        // Copying keeps later changes to the caller's list out of the cycle. A duplicate id in the
        // list is queued twice but counted once in the outstanding set.
        this.commandList = new ArrayList<Integer>(commandList);
        this.toExecute = new LinkedList<Integer>(commandList);
        this.outstanding = new HashSet<Integer>(commandList);
    }

    public Model.Device getDevice() {
        return device;
    }

    public long getPollTimeStamp() {
        return pollTimeStamp;
    }

    public List<Integer> getCommandList() {
        return commandList;
    }

    /**
     * @return false: the commands of a device may be sent in parallel
     */
    public boolean isSerialAccessRequired() {
        return false;
    }

    /**
     * @return the next command to send, or null when all were sent
     */
    public synchronized Integer getNextCommandToExecute() {
        return toExecute.poll();
    }

    /**
     * Answering an id that is unknown or already answered changes nothing, but the call still
     * returns true once all are answered, so completion can be reported more than once.
     */
    public synchronized boolean markCommandExecutedAndIsPollCycleComplete(int command) {
        outstanding.remove(command);
        return outstanding.isEmpty();
    }
}
