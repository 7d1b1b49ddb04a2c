package com.cisco.smx.reporting.monitor.data.processor;

import com.cisco.smx.reporting.monitor.server.common.xml.HpmInventoryManager;
import com.cisco.smx.reporting.monitor.server.datacollection.HPMDataCollectionCacheAdapter;
import com.cisco.smx.reporting.monitor.shared.data.PollStatus;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import model.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instead of executing command over console, we can use this class
 * to test processor functionality.
 * 
 * To send EOP of the poll cycle use the following
 * method,  HPMWorkerTaskTestExecutor.sendEndOfProcessEvent();
 *
 */
public class HPMWorkerTaskTestExecutor {
	private static Logger logger = LoggerFactory
			.getLogger(HPMWorkerTaskTestExecutor.class);

	private ScheduledThreadPoolExecutor threadPoolExecutor = null;
	private HPMDataCollectionCacheAdapter cache;
	private HpmInventoryManager inventoryManager;

	public HPMWorkerTaskTestExecutor() {
		// Two pool threads let a data task and an EOP task for the same device run at once, as
		// they do in production.
		threadPoolExecutor = new ScheduledThreadPoolExecutor(2);
		cache = HPMDataCollectionCacheAdapter.getInstance();
		inventoryManager= HpmInventoryManager.getInstance();
	}

	public static void main(String[] args) {
		new HPMWorkerTaskTestExecutor();
	}

	public void processResponse(Model.Device deviceID, String devVersion, String command,
			String response, long polledTime, int isVPN) {

		Integer commandId = inventoryManager.getCommandID(command,devVersion);
		HPMDataCollectionObj dataCollectionObject = new HPMDataCollectionObj();
		dataCollectionObject.setDevice(deviceID);
		dataCollectionObject.setCommandID(commandId);
		dataCollectionObject.setPolledTime(polledTime);
		dataCollectionObject.setStatus(PollStatus.OK);
		dataCollectionObject.setValidResponse(true);
		dataCollectionObject.setVpnConfigured(isVPN);
		// The response is stored under the poll key plus "_" plus the command ID, the key the
		// processor uses to read the raw output back.
		cache.store(dataCollectionObject.getPollKey() + "_"
				+ dataCollectionObject.getCommandID(), response);

		logger.info(HPMWorkerTaskTestExecutor.class.getName(), "Queuing success response for ["
						+ deviceID + "] for command [" + command + "] for poll cycle " + dataCollectionObject.getPolledTime());

		HPMWorkerTask hpmWorkerTask = new HPMWorkerTask(dataCollectionObject);

		threadPoolExecutor.execute(hpmWorkerTask);
	}

	/**
	 * Generate and send EOP to the waiting processing threads
	 * 
	 * @param devID
	 * @param timestamp
	 * @param isVPN
	 */
	public void sendEndOfProcessEvent(Model.Device devID, long timestamp, int isVPN) {
		HPMDataCollectionObj dataCollectionObject = new HPMDataCollectionObj();
		dataCollectionObject.setDevice(devID);
		dataCollectionObject.setPolledTime(timestamp);
		// The EOP object has no command ID or OK status; the worker only uses its end of poll flag
		// to pick the EOP path.
		dataCollectionObject.setValidResponse(false);
		dataCollectionObject.setVpnConfigured(isVPN);
		dataCollectionObject.setEndOfPollCycle(true);

		logger.info(HPMWorkerTaskTestExecutor.class.getName(),
				"Queuing EOP for [" + devID + "] for poll cycle "
						+ dataCollectionObject.getPolledTime());
		HPMWorkerTask hpmWorkerTask = new HPMWorkerTask(dataCollectionObject);
		threadPoolExecutor.execute(hpmWorkerTask);
	}

	/**
	 * Wait for tasks to finish
	 * 
	 * @throws InterruptedException
	 */
	public void waitForTasks() throws InterruptedException {
		// Shutdown still runs tasks already queued; wait until they have all finished.
		threadPoolExecutor.shutdown();
		while (!threadPoolExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
			// keep waiting
		}
	}
}
