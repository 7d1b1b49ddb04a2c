/*
 * A process-wide singleton that adds, removes and reschedules devices with the device scheduler.
 * The command lists and lazy command lists come from HPMCommandCache, looked up with a fixed OS
 * type and software version. A device is scheduled only when its regular command list is
 * non-empty. Shutdown stops the scheduler and waits for it for a bounded time.
 */
package com.cisco.smx.reporting.monitor.server.datacollection;

import com.cisco.smx.reporting.monitor.common.HPMDeviceSchedulerInterface;
import com.cisco.smx.reporting.monitor.server.common.HPMCommunicationProperties;

import java.util.List;

import model.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HPMDataCollectionServer {
	private static Logger logger  = LoggerFactory.getLogger(HPMDataCollectionServer.class);
	
	private HPMDeviceSchedulerInterface scheduler = null;
	private HPMCommandCache commandCache = null;
	private static 	Class<HPMDataCollectionServer> clazz = HPMDataCollectionServer.class;
	/**
	 * Created eagerly at class initialization, so the scheduler and command cache singletons are
	 * fetched then.
	 */
	private static HPMDataCollectionServer _instance = new HPMDataCollectionServer();

	private HPMDataCollectionServer() {
		this.scheduler = HPMDeviceScheduler.getHPMDeviceScheduler();
		this.commandCache = HPMCommandCache.getInstance();
		logger.debug(clazz.getName(), "Created instance of HPMDeviceScheduler");
	}

	public static HPMDataCollectionServer getInstance(){
		return _instance;
	}

	public void addDevice(Model.Device device) {
		// Schedule the device only when a command list exists for it
		List<Integer> commandList = this.commandCache.getCommandListFor(getOsTypeInt(device), getSWVersion(device), 0);
		List<Integer> lazyCommandList = this.commandCache.getLazyCommandListFor(getOsTypeInt(device), getSWVersion(device), 0);

		// A device with a null or empty list is silently skipped. The lazy list is passed as
		// returned, even if it is null.
		if(commandList != null && commandList.size()>0) {
			this.scheduler.scheduleDeviceForCommands(device, commandList, lazyCommandList, HPMCommunicationProperties.getHPMActiveDeviceInterval(), HPMCommunicationProperties.getActiveLazyPollSkipCycle());
			logger.debug(clazz.getName(), "added device "+device.getHostname()+" to scheduler");
		}

	}

	/**
	 * The device argument is ignored, and every device gets the same version string.
	 */
	private String getSWVersion(Model.Device deviceType) {
		return "7.2(0)";
	}

	/**
	 * The device argument is ignored, and every device gets the value 6.
	 */
	private int getOsTypeInt(Model.Device deviceType) {
		return 6;
	}

	public void deleteDevice(Model.Device device) {
		// Devices are identified to the scheduler by uid only.
		this.scheduler.removeDevice(device.getUid());
		logger.debug(clazz.getName(), "removed device "+device.getHostname()+" from scheduler");

	}

	public void modifyDevice(Model.Device device) {
		// Remove the device and schedule it again if a command list exists for it
		this.scheduler.removeDevice(device.getUid());
		int vpnMonitorType = 0;
		// The device was removed first, so if no command list exists now, it stays unscheduled.
		List<Integer> commandList = this.commandCache.getCommandListFor(getOsTypeInt(device), getSWVersion(device), vpnMonitorType);
		List<Integer> lazyCommandList = this.commandCache.getLazyCommandListFor(getOsTypeInt(device), getSWVersion(device), vpnMonitorType);
		if(commandList != null && commandList.size()>0) {
			this.scheduler.scheduleDeviceForCommands(device, commandList, lazyCommandList, HPMCommunicationProperties.getHPMActiveDeviceInterval(), HPMCommunicationProperties.getActiveLazyPollSkipCycle());
		}
		logger.debug(clazz.getName(), "modified device "+device.getHostname()+" in scheduler");
	}
	

	/**
	 * Shutdown DataCollection process
	 */
	public void shutdown() {
		logger.error(this.clazz.getName(), "Start shutdown of DataCollection process");
		int numOfTries  = 0;
		try {
			this.scheduler.shutDown();
			// Waits at most twice, each for up to 60000 ms on this object's monitor, so the method
			// can block for about two minutes before it logs completion.
			while(!this.scheduler.isTerminated() && numOfTries < 2) {
				if(!this.scheduler.isTerminated()) {
					logger.error(this.clazz.getName(), "Waiting for scheduler to terminate");
					synchronized (this) {
						this.wait(60000);
					}
					numOfTries++;
				}
			}
		}catch (Exception e) {
			logger.error(this.clazz.getName(), "Error in shutdown of DataCollection process");
		}
		logger.error(this.clazz.getName(), "Completed shutdown of DataCollection process");
	}

}
