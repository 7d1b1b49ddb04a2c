/*
 * Extends the communication command processor with the two events of a poll cycle: one per command
 * result, which carries the device, command id, poll time and the cycle's command list, and one
 * when the cycle ends.
 */
package com.cisco.smx.reporting.monitor.server.datacollection;

import com.cisco.smx.reporting.monitor.communication.CommandProcessorInterface;

import java.util.List;

import model.Model;

/**
 * Command processor of the HPM poll cycles: hands each response, and the end of each cycle, to
 * the data processing threads.
 */
public interface HPMCommandProcessorInterface extends CommandProcessorInterface {

    void sendEndOfProcessEvent(Model.Device device, long timestamp, List<Integer> commandList);

    void sendDataCollectionEvent(Model.Device device, int commandID, long timestamp, Object result, List<Integer> commandList);
}
