/*
 * Contract for putting a device on a repeating poll schedule and taking it off again. Compound
 * devices have their own schedule and remove calls, and their schedule adds a start delay; lazy
 * commands take a skip count beside the interval.
 */
package com.cisco.smx.reporting.monitor.common;

import java.util.List;

import model.Model;

/**
 * Schedules the repeated poll cycles of devices.
 */
public interface HPMDeviceSchedulerInterface {

    void scheduleDeviceForCommands(Model.Device device, List<Integer> commandList, List<Integer> lazyCommandList,
            long repeatInterval, int lazySkipCount);

    void scheduleCompoundDeviceForCommands(Model.Device device, List<Integer> commandList, List<Integer> lazyCommandList,
            long repeatInterval, int lazySkipCount, long delay);

    void shutDown();

    boolean isTerminated();

    void removeDevice(long deviceId);

    void removeCompoundDevice(Model.Device device);
}
