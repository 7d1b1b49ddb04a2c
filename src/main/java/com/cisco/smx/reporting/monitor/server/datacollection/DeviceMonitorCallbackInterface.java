/*
 * Callback contract through which the command processor reads a device's current poll time and
 * command list, and reports each command's outcome back to the device monitor.
 */
package com.cisco.smx.reporting.monitor.server.datacollection;

import java.util.List;

import model.Model;

/**
 * What the command processor tells, and asks, the device monitor about the running poll cycle of
 * a device.
 */
public interface DeviceMonitorCallbackInterface {

    enum DEVICE_COMMAND_STATES {
        COMMAND_COMPLETE,
        AUTHENTICATION_ERROR
    }

    long getCurrentPollTimeStampFor(Model.Device device);

    List<Integer> getCommandListFor(Model.Device device);

    void handleDeviceCommandState(Model.Device device, int command, DEVICE_COMMAND_STATES deviceCommandState);
}
