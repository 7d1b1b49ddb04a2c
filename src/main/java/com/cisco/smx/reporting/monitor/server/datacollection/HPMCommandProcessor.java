/*
 * Turns each command result or failure for a device into an HPMDataCollectionObj and hands it to a
 * fixed-size thread pool as an HPMWorkerTask. It then reports the command's state back to the
 * device monitor callback so the device's poll cycle can move on. Successful string responses are
 * also stored in the shared communication cache under the poll key plus the command ID. The poll
 * timestamp and command list are read from the callback before the state is reported. With
 * HPMDeviceMonitor as the callback, a device with no registered cycle yields -1 and an empty list.
 */
package com.cisco.smx.reporting.monitor.server.datacollection;

import com.cisco.smx.reporting.monitor.communication.CommunicationCacheInterface;
import com.cisco.smx.reporting.monitor.communication.CommunicationException;
import com.cisco.smx.reporting.monitor.data.processor.HPMDataCollectionObj;
import com.cisco.smx.reporting.monitor.data.processor.HPMWorkerTask;
import com.cisco.smx.reporting.monitor.server.common.HPMCommunicationProperties;
import com.cisco.smx.reporting.monitor.server.common.xml.HpmInventoryManager;
import com.cisco.smx.reporting.monitor.shared.data.PollStatus;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import model.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HPMCommandProcessor implements HPMCommandProcessorInterface {
	private static Logger logger = LoggerFactory.getLogger(HPMCommandProcessor.class);

	/**
	 * Receives command-state reports, and supplies the poll timestamp and command list for the
	 * device being processed.
	 */
	private DeviceMonitorCallbackInterface deviceMonitorCallback;
	
	private ThreadPoolExecutor threadPoolExecutor = null;
	
	private CommunicationCacheInterface cache = null;
	
	private HpmInventoryManager inventoryManager = null;
	
	private Class<HPMCommandProcessor> clazz = HPMCommandProcessor.class;
	/**
	 * @param deviceMonitorCallback
	 */
	public HPMCommandProcessor(DeviceMonitorCallbackInterface deviceMonitorCallback) {
		super();
		this.deviceMonitorCallback = deviceMonitorCallback;
		// Core and maximum size are both the configured thread count, and the LinkedBlockingQueue
		// is unbounded, so extra tasks wait in the queue instead of being rejected.
		int processorThreadCount = HPMCommunicationProperties.getHpmProcessorThreads();
		this.threadPoolExecutor = new ThreadPoolExecutor(processorThreadCount, processorThreadCount, Long.MAX_VALUE, TimeUnit.NANOSECONDS, new LinkedBlockingQueue<Runnable>());
			
		// The cache is a shared singleton, and getCacheReference returns this same instance.
		this.cache = HPMDataCollectionCacheAdapter.getInstance();
		this.inventoryManager = HpmInventoryManager.getInstance();

	}

	@Override
	public void processResponse(Model.Device device, String command, String result) {
		// Resolves the command text to its ID using the same fixed version string that
		// HPMDataCollectionServer uses when it looks up command lists.
		Integer commandID = this.inventoryManager.getCommandID(command, "7.2(0)");
		long pollTimeStamp = deviceMonitorCallback.getCurrentPollTimeStampFor(device);
		List<Integer> commandList = deviceMonitorCallback.getCommandListFor(device);
		// The data event goes to the pool before the state is reported. Reporting the state can
		// finish the cycle and queue the end-of-poll event, so this event is submitted ahead of
		// that one.
		sendDataCollectionEvent(device, commandID, pollTimeStamp, result, commandList);
		deviceMonitorCallback.handleDeviceCommandState(device, commandID, DeviceMonitorCallbackInterface.DEVICE_COMMAND_STATES.COMMAND_COMPLETE);

	}

	@Override
	public void processException(Model.Device device, String command, Throwable result) {
		Integer commandID = this.inventoryManager.getCommandID(command, "7.2(0)");

		long pollTimestamp = deviceMonitorCallback.getCurrentPollTimeStampFor(device);
		List<Integer> commandList = deviceMonitorCallback.getCommandListFor(device);
		
		// The failure is queued as a data event first, so the cycle records a failed entry for
		// this command before it advances.
		sendDataCollectionEvent(device, commandID, pollTimestamp, result, commandList);
		// Only an authentication error switches the monitor into its path that fails the remaining
		// commands. Any other failure counts as an ordinary completed command, so polling
		// continues with the next command.
		if((result instanceof CommunicationException) && ((CommunicationException)result).getErrorCode() == CommunicationException.CommunicationExceptionEnum.AUTHENTICATION_ERROR) {
			deviceMonitorCallback.handleDeviceCommandState(device, commandID, DeviceMonitorCallbackInterface.DEVICE_COMMAND_STATES.AUTHENTICATION_ERROR);
		} else {
			deviceMonitorCallback.handleDeviceCommandState(device, commandID, DeviceMonitorCallbackInterface.DEVICE_COMMAND_STATES.COMMAND_COMPLETE);
		}

	}

	@Override
	public void sendEndOfProcessEvent(Model.Device device, long timestamp, List<Integer> commandList) {
		// The end-of-poll marker carries no command ID and is flagged invalid and end-of-cycle, so
		// it is told apart from per-command results.
		HPMDataCollectionObj dataCollectionObject = new HPMDataCollectionObj();
		dataCollectionObject.setDevice(device);
		dataCollectionObject.setPolledTime(timestamp);
		dataCollectionObject.setCommandList(commandList);
		dataCollectionObject.setValidResponse(false);
		dataCollectionObject.setEndOfPollCycle(true);
		
		logger.info(clazz.getName(),
				"Queuing EOP for [" + device.getHostname() + "] for poll cycle " + dataCollectionObject.getPolledTime());

		HPMWorkerTask hpmWorkerTask = new HPMWorkerTask(dataCollectionObject);
		threadPoolExecutor.execute(hpmWorkerTask);
	}

	@Override
	public void sendDataCollectionEvent(Model.Device device, int commandID, long timestamp, Object result, List<Integer> commandList) {
		HPMDataCollectionObj dataCollectionObject = null;
		// Only String and Throwable results produce an object. For any other type, or null,
		// nothing is queued.
		if ((result instanceof String) || (result instanceof Throwable)) {
			dataCollectionObject = new HPMDataCollectionObj();
			dataCollectionObject.setDevice(device);
			dataCollectionObject.setCommandID(commandID);
			dataCollectionObject.setPolledTime(timestamp);
			dataCollectionObject.setCommandList(commandList);

			if ((result instanceof String)) {
				dataCollectionObject.setStatus(PollStatus.OK);
				dataCollectionObject.setValidResponse(true);
				// The response text is not set on the object but stored in the cache. The key is
				// the poll key, an underscore and the command ID, so command 12 gives
				// "<pollKey>_12".
				cache.store(dataCollectionObject.getPollKey() + "_" + dataCollectionObject.getCommandID(), result);

				logger.info(clazz.getName(),
						"Queuing success response for [" + device.getHostname() + "] for command ["+commandID+"] for poll cycle " + dataCollectionObject.getPolledTime());
				logger.debug(clazz.getName(),
						new Object[]{"Response for [" + device.getHostname() + "] for command ["+commandID+"] for poll cycle " + dataCollectionObject.getPolledTime()+ " Response:", result, null});
				System.out.println("Response for [" + device.getHostname() + "] for command ["+commandID+"] for poll cycle " + dataCollectionObject.getPolledTime()+ " Response:"+result);
			} else {
				// Each CommunicationException error code is mapped to a PollStatus, and the
				// exception message is kept as the failure reason.
				if(result instanceof CommunicationException) {
					CommunicationException exception = (CommunicationException) result;
					logger.debug(clazz.getName(),
							"Exception for [" + device.getHostname() + "] for command ["+commandID+"] for poll cycle " + dataCollectionObject.getPolledTime()+ " Exception:",exception);
					dataCollectionObject.setFailedCommandReason(exception.getMessage());
					switch (((com.cisco.smx.reporting.monitor.communication.CommunicationException) result)
							.getErrorCode()) {
					case AUTHENTICATION_ERROR:
						dataCollectionObject.setStatus(PollStatus.AUTHENTICATION_ERROR);
						break;
					case CONNECT_TIMEOUT:
						dataCollectionObject.setStatus(PollStatus.CONNECTION_ERROR);
						break;
					case READ_TIMEOUT:
						dataCollectionObject.setStatus(PollStatus.READ_TIMEOUT);
						break;
					case SERVICE_UNAVAILABLE:
						dataCollectionObject.setStatus(PollStatus.SERVICE_UNAVAILABLE);
						break;
					case OTHER_IO_ERRORS:
						dataCollectionObject.setStatus(PollStatus.OTHER_IO_ERRORS);
						dataCollectionObject.setStatus(PollStatus.UNKNOWN_ERROR);
						break;
					case UNKNOWN_ERROR:
						dataCollectionObject.setStatus(PollStatus.UNKNOWN_ERROR);
						break;
					}
				} else {
					// Any other Throwable is wrapped as an UNKNOWN_ERROR CommunicationException,
					// and the wrapper's message becomes the failure reason.
					Throwable e = (Throwable) result;
					CommunicationException ex = new CommunicationException(CommunicationException.CommunicationExceptionEnum.UNKNOWN_ERROR, e);
					logger.debug(clazz.getName(),
							"Exception for [" + device.getHostname() + "] for command ["+commandID+"] for poll cycle " + dataCollectionObject.getPolledTime()+ " Exception:",ex);
					dataCollectionObject.setFailedCommandReason(ex.getMessage());
					dataCollectionObject.setStatus(PollStatus.UNKNOWN_ERROR);
				}
				dataCollectionObject.setValidResponse(false);
				logger.info(clazz.getName(),
						"Queuing failure response for [" + device.getHostname() + "] for command ["+commandID+"] for poll cycle " + dataCollectionObject.getPolledTime());
			}
		}

		// Null here means the result was neither a String nor a Throwable, so no task is
		// submitted.
		if (dataCollectionObject != null) {

			HPMWorkerTask hpmWorkerTask = new HPMWorkerTask(dataCollectionObject);
			threadPoolExecutor.execute(hpmWorkerTask);
		}

	}

	@Override
	public boolean shouldResponseBeCached() {
		// Always true, so callers are told that responses should be cached.
		return true;
	}

	@Override
	public CommunicationCacheInterface getCacheReference() {
		return cache;
	}


}
