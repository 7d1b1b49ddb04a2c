/*
 * Keeps one active poll cycle per device uid in a concurrent map and drives that cycle's commands
 * through the communication engine. Starting a cycle registers an HPMDevicePollCycle and launches
 * a first batch of commands. The batch is limited to one when serial access is required and to the
 * configured connection count otherwise. HPMCommandProcessor calls back into
 * handleDeviceCommandState after each result. The monitor then either launches the next command
 * or, once the cycle is complete, queues the end-of-process event and drops the map entry.
 */
package com.cisco.smx.reporting.monitor.server.datacollection;

import com.cisco.smx.reporting.monitor.communication.CommunicationEngineService;
import com.cisco.smx.reporting.monitor.communication.CommunicationEngineServiceImpl;
import com.cisco.smx.reporting.monitor.communication.CommunicationException;
import com.cisco.smx.reporting.monitor.communication.CommunicationTrustManager;
import com.cisco.smx.reporting.monitor.server.common.HPMCommunicationProperties;
import com.cisco.smx.reporting.monitor.server.common.xml.HpmInventoryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import model.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HPMDeviceMonitor implements DeviceMonitorCallbackInterface{
	private static Logger logger  = LoggerFactory.getLogger(HPMDeviceMonitor.class);
	/**
	 * Maps a device uid to its current poll cycle. An entry exists only while that device is being
	 * polled.
	 */
	private ConcurrentHashMap<Long, HPMDevicePollCycle> deviceMonitor = new ConcurrentHashMap<Long, HPMDevicePollCycle> ();
	
	private static HPMDeviceMonitor _deviceMonitor = new HPMDeviceMonitor();

	private static final String HPM_PROPERTIES_PATH = "hpm.properties";

	private CommunicationEngineService commEngine = null;

	private HPMCommandProcessorInterface commandProcessor = null;
	
	private HpmInventoryManager inventoryManager = null;

	/**
	 * These defaults are overwritten by the static block at the end of the class. That block runs
	 * after the singleton above has already been constructed, which is harmless because the
	 * constructor does not read these fields.
	 */
	private static int numberOfConnectionsToADevice = 5;
	private static int numberOfParallelContexts = 5;
	private static int numberOfConnectionsToAContext = 1;
	private static Class<HPMDeviceMonitor> clazz = HPMDeviceMonitor.class;

	private HPMDeviceMonitor() {
		this.commEngine = CommunicationEngineServiceImpl.getCommunicationEngineService();
		// The processor gets this monitor as its callback, so command results flow back into
		// handleDeviceCommandState.
		this.commandProcessor = new HPMCommandProcessor(this);
		this.inventoryManager = HpmInventoryManager.getInstance();
	}

	public static HPMDeviceMonitor getHPMDeviceMonitor() {
		return _deviceMonitor;
	}
	
	public boolean startCommandListForDevice(Model.Device device,
			List<Integer> commandList) {
		// Null or empty input starts nothing and returns false.
		if(device == null || commandList == null || commandList.size() == 0) {
			return false;
		}
		
		// A device whose previous cycle is still registered is not restarted, so overlapping
		// cycles for one device are refused.
		if(isDeviceActive(device)) {
			return false;
		}
		
		long pollTimestamp = System.currentTimeMillis();

		HPMDevicePollCycle devicePollCycle = new HPMDevicePollCycle(device, pollTimestamp, commandList);
		this.deviceMonitor.put(device.getUid(), devicePollCycle);

		int numberOfParallelConnections = 1;
		// For example, with five connections configured, a device that needs serial access still
		// gets one command at a time, and others get up to five at once.
		if(!devicePollCycle.isSerialAccessRequired()) {
			numberOfParallelConnections = HPMDeviceMonitor.numberOfConnectionsToADevice;
		}
		executeInitialCommandsForDevice(devicePollCycle, numberOfParallelConnections);
		logger.debug(clazz.getName(), "started poll cycle for "+device.getHostname()+" for timestamp "+pollTimestamp);
		return true;
	}

	private void executeInitialCommandsForDevice(HPMDevicePollCycle devicePollCycle, int parallelCommands) {
		Model.Device device = devicePollCycle.getDevice();
		// Issues up to parallelCommands commands, and stops early once the cycle hands out null.
		for(int i=0; i<parallelCommands; i++) {
			Integer commandId = devicePollCycle.getNextCommandToExecute();
			if(commandId == null) {
				break;
			}
			executeCommand(device, this.commandProcessor, commandId);
		}
	}

	private void executeNextCommandForDevice(HPMDevicePollCycle devicePollCycle) {
		Model.Device device = devicePollCycle.getDevice();
		Integer commandId = devicePollCycle.getNextCommandToExecute();
		// A null command ID is tolerated because executeCommand returns without doing anything.
		executeCommand(device, this.commandProcessor, commandId);
	}

	private void reExecuteCommand(HPMDevicePollCycle devicePollCycle, int commandId) {
		Model.Device device = devicePollCycle.getDevice();
		executeCommand(device, this.commandProcessor, commandId);
	}

	private void executeCommand(Model.Device device, HPMCommandProcessorInterface commandProcessor,
			Integer commandId) {
		if(device == null || commandId == null || commandProcessor == null) {
			return;
		}
		// A new trust manager bound to the device uid is created for each command.
		CommunicationTrustManager trustManager = new HPMTrustManager(device.getUid());
		HpmInventoryManager.HPMCommand hpmCommand = this.inventoryManager.getCommand(commandId);
		// Results normally arrive through the processor callbacks. A CommunicationException thrown
		// while starting a command is fed to processException, so the cycle still advances. With
		// immediate failures this recurses through handleDeviceCommandState back into
		// executeCommand.
		switch(hpmCommand.getCommandType()) {
		case ASDM_HANDLER:
			try {
				this.commEngine.executeASDMHandler(device, commandProcessor, hpmCommand.getValue(), trustManager, null);
				logger.debug(clazz.getName(),"Initiated command ["+hpmCommand.getValue()+"] for device ["+device.getHostname());
			} catch (com.cisco.smx.reporting.monitor.communication.CommunicationException e) {
				logger.error(clazz.getName(), e.getMessage());
				logger.debug(clazz.getName(), e);
				commandProcessor.processException(device, hpmCommand.getValue(), e);
			}
			break;
		case CLI:
			try {
				this.commEngine.executeASACommand(device, hpmCommand.getValue(), commandProcessor, trustManager, null);
				logger.debug(clazz.getName(),
						"Initiated command [" + hpmCommand.getValue() + "] for device [" + device.getHostname());
			} catch (com.cisco.smx.reporting.monitor.communication.CommunicationException e) {
				logger.error(clazz.getName(), e.getMessage());
				logger.debug(clazz.getName(), e);
				commandProcessor.processException(device, hpmCommand.getValue(), e);
			}
			break;

		case CONTROL_TRANSACTION:
			try {
				this.commEngine.executeIPSRDEPCommand(device, hpmCommand.getValue(),
					null, commandProcessor, trustManager);
				logger.debug(clazz.getName(),
						"Initiated command [" + hpmCommand.getValue() + "] for device [" + device.getHostname());
			} catch (CommunicationException e) {
				logger.error(clazz.getName(), e.getMessage());
				logger.debug(clazz.getName(), e);
				commandProcessor.processException(device, hpmCommand.getValue(), e);
			}
			break;
		}
	}

	private void markDeviceComplete(Model.Device device) {
		// The timestamp and command list are read before the entry is removed, because afterwards
		// these lookups return -1 and an empty list.
		long pollTimestamp = getCurrentPollTimeStampFor(device);
		List<Integer> commandList = this.getCommandListFor(device);
		commandProcessor.sendEndOfProcessEvent(device, pollTimestamp, commandList);
		this.deviceMonitor.remove(device.getUid());
		logger.debug(clazz.getName(), "Ended polling for device "+device.getHostname()+" for poll timestamp "+pollTimestamp);
	}



	@Override
	public long getCurrentPollTimeStampFor(Model.Device device) {
		HPMDevicePollCycle devicePollCycle = this.deviceMonitor.get(device.getUid());
		if(devicePollCycle != null) {
			return devicePollCycle.getPollTimeStamp();
		}
		// -1 means the device has no active poll cycle.
		return -1;
	}


	public void shutdown() {
		this.commEngine.shutdown();
	}

	public boolean isTerminated() {
		return false;
	}

	private boolean isDeviceActive(Model.Device device) {
		// Activity is keyed by uid, so two device objects with the same uid count as the same
		// device.
		if(this.deviceMonitor.containsKey(device.getUid())) {
			return true;
		}
		return false;
	}

	private void handlePollCycleComplete(Model.Device device) {
		logger.debug(clazz.getName(), "Completed poll cycle for "+device.getHostname());
		markDeviceComplete(device);
	}


	static {
		// The parallel-connection limits come from the communication properties, replacing the
		// defaults of 5, 5 and 1.
		HPMDeviceMonitor.numberOfConnectionsToADevice = HPMCommunicationProperties.getHPMParallelConnsToDevice();
		HPMDeviceMonitor.numberOfParallelContexts = HPMCommunicationProperties.getHPMParallelContextsPerDevice();
		HPMDeviceMonitor.numberOfConnectionsToAContext = HPMCommunicationProperties.getHPMParallelConnsPerContext();
	}

	@Override
	public void handleDeviceCommandState(Model.Device device, int command, DEVICE_COMMAND_STATES deviceCommandState) {
		// select the device form device monitor and mark a particular command as success
		HPMDevicePollCycle devicePollCycle = this.deviceMonitor.get(device.getUid());
		// Reports for a device whose cycle has already ended or never started are ignored.
		if(devicePollCycle == null) {
			return;
		}
		// After an authentication failure, the next command is not sent. Instead, a self-generated
		// authentication exception is fed through processException, which loops back here. Each
		// remaining command is marked failed this way until the cycle completes.
		if(deviceCommandState == DEVICE_COMMAND_STATES.AUTHENTICATION_ERROR) {
			if(devicePollCycle.markCommandExecutedAndIsPollCycleComplete(command)) {
				handlePollCycleComplete(device);
			} else {
				Integer newCommandId = devicePollCycle.getNextCommandToExecute();
				// -1 is treated like null, meaning there is no further command to fail.
				if(newCommandId != null && newCommandId != -1) {
					HpmInventoryManager.HPMCommand hpmCommand = this.inventoryManager.getCommand(newCommandId);
					commandProcessor.processException(device, hpmCommand.getValue(), new CommunicationException(CommunicationException.CommunicationExceptionEnum.AUTHENTICATION_ERROR, "self generated"));
				}
			}
		}else if(deviceCommandState == DEVICE_COMMAND_STATES.COMMAND_COMPLETE) {
			// Each completed command frees one slot, which is refilled with the next command,
			// keeping the parallelism that was set at start.
			if(devicePollCycle.markCommandExecutedAndIsPollCycleComplete(command)) {
				handlePollCycleComplete(device);
			}else {
				logger.debug(clazz.getName(), "Execute next command for "+device.getHostname());
				executeNextCommandForDevice(devicePollCycle);
			}
		}
		
	}

	@Override
	public List<Integer> getCommandListFor(Model.Device device) {
		HPMDevicePollCycle devicePollCycle = this.deviceMonitor.get(device.getUid());
		if(devicePollCycle == null) {
			// A fresh empty list is returned and not stored, so callers never get null.
			return new ArrayList<Integer>();
		}
		return devicePollCycle.getCommandList();
	}

}
