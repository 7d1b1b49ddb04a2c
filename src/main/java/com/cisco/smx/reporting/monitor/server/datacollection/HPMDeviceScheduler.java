/*
 * Runs periodic polling of devices: each scheduling call wraps a device and its command lists in a
 * task that a shared pool runs at a fixed rate, and records the task's future under the device UID
 * so the remove methods can cancel it. Simple-device tasks build each cycle's command list, adding
 * the lazy commands every lazySkipCount successful cycles, and hand that list to the device
 * monitor. Compound-device tasks are kept in a separate register and start after a caller-given
 * delay. One instance, created during class initialisation, is shared, and shutDown stops both the
 * pool and the device monitor.
 */
package com.cisco.smx.reporting.monitor.server.datacollection;

import com.cisco.smx.device.DeviceUtils;
import com.cisco.smx.reporting.monitor.common.HPMDeviceSchedulerInterface;
import com.cisco.smx.reporting.monitor.server.common.HPMCommunicationProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import model.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HPMDeviceScheduler implements HPMDeviceSchedulerInterface {

	private static Logger logger = LoggerFactory.getLogger(HPMDeviceScheduler.class);
	/**
	 * Shared monitor that every simple-device task hands its per-cycle command list to; shutDown
	 * and isTerminated also act on it.
	 */
	HPMDeviceMonitor deviceMonitor = null;
	ScheduledThreadPoolExecutor schedulerExecutor = null;
	
	/**
	 * Number of threads that the scheduler uses
	 */
	private static int NUMBER_SCHEDULER_THREADS = 20;
	
	/**
	 * Created while the class initialises, before the static fields declared further down are
	 * assigned, so the constructor may only rely on values set above this line.
	 */
	private static HPMDeviceScheduler hpmScheduler = new HPMDeviceScheduler();
	
	/**
	 * Holds a map of UID's of the simple devices and the corresponding ScheduledFuture task object
	 * This is used for removing a task for a device
	 */
	@SuppressWarnings("rawtypes")
	private HashMap<Long,Future> simpleTaskRegister = new HashMap<Long,Future>();
	
	/**
	 * Holds a map of UID's of the compound devices and the corresponding ScheduledFuture task object
	 * This is used for removing a task for a device
	 */
	@SuppressWarnings("rawtypes")
	private HashMap<Long,Future> compoundTaskRegister = new HashMap<Long,Future>();
	
	private HPMDeviceScheduler() {
		this.deviceMonitor = HPMDeviceMonitor.getHPMDeviceMonitor();
		this.schedulerExecutor = new ScheduledThreadPoolExecutor(NUMBER_SCHEDULER_THREADS);
	}
	
	public static HPMDeviceSchedulerInterface getHPMDeviceScheduler() {
		return hpmScheduler;
	}
	
	/**
	 * Schedules the device to have the commands executed at a regular interval
	 * @param device
	 * @param commandList
	 * @param lazyCommandList
	 * @param repeatInterval
	 * @param lazySkipCount
	 */
	@Override
	public void scheduleDeviceForCommands(final Model.Device device,final List<Integer> commandList,final List<Integer> lazyCommandList,long repeatInterval,final int lazySkipCount) {
		
		Runnable task = new Runnable() {
		
			Model.Device deviceObj = device;
			List<Integer> commandListObj = commandList;
			List<Integer> lazyCommandListObj = lazyCommandList;
			int lazySkipCountObj = lazySkipCount;
			// Each task has its own counter, so every device keeps its own cycle; it only advances
			// after a successful hand-off, so a failed cycle is repeated with the same lazy or
			// non-lazy choice.
			int pollCycleCount = 0;
			
			@Override
			public void run() {
				 
				// A fresh copy on each run, so adding lazy commands or removing the failover
				// command never changes the caller's list or later cycles.
				List<Integer> pollCommandList = new ArrayList<Integer>(commandListObj.size());
				pollCommandList.addAll(commandListObj);
				
				/**
				 * 1. Checks if current device has any lazy commands configured.
				 * 2. Check if the current pollCycleCount is a multiplicant of lazySkipCount.
				 * 3. If step 1 and step 2 passes, then lazy commands are added to be included in
				 * current poll cycle.
				 */
				if (lazyCommandListObj != null && lazyCommandListObj.size() > 0) {
					// Reducing the counter modulo lazySkipCount keeps it in 0..lazySkipCount-1, so
					// it cannot overflow; with lazySkipCount 3, successful runs see 0,1,2,0,...
					// and lazy commands go out every third run. A lazySkipCount of zero throws
					// ArithmeticException here, and a fixed-rate task that throws is not run
					// again.
					pollCycleCount = pollCycleCount % lazySkipCountObj;
					if (pollCycleCount == 0) {
						pollCommandList.addAll(lazyCommandListObj);
					}
				}
				
				if (! DeviceUtils.isLogicalDevice(device) && ! DeviceUtils.isDeviceHAStandby(device)) {
					// FOVER_CLI_COMMAND is an Integer, so this calls remove(Object) and drops the
					// first entry equal to it rather than removing by index; the command is kept
					// only for logical devices or HA standby devices.
					pollCommandList.remove(FOVER_CLI_COMMAND);
				}
				
				//Device object and command list is passed on to the device monitor for processing the request
				boolean status = deviceMonitor.startCommandListForDevice(deviceObj,pollCommandList);
				logger.debug(clazz.getName()," scheduled device for device ["+deviceObj.getHostname()+"] for commands ["+pollCommandList+"] for pollCycle "+pollCycleCount + " was "+status);
				if (status) {
					pollCycleCount++;
				}
			}
		};
		
		
		// The first run starts at once and repeats every repeatInterval milliseconds; a run that
		// overruns delays the next rather than overlapping it, so pollCycleCount is never updated
		// by two runs at a time. Scheduling the same UID again replaces the register entry, so
		// only the newer task can be cancelled through removeDevice.
		ScheduledFuture future = this.schedulerExecutor.scheduleAtFixedRate(task,0, repeatInterval, TimeUnit.MILLISECONDS);
		simpleTaskRegister.put(device.getUid(),future);
	}
	
	/**
	 * Schedules the compound device to have the commands executed at a regular interval
	 * @param device
	 * @param commandList
	 * @param lazyCommandList
	 * @param repeatInterval
	 * @param lazySkipCount
	 * @param delay
	 */
	@Override
	public void scheduleCompoundDeviceForCommands(final Model.Device device,final List<Integer> commandList,final List<Integer> lazyCommandList,long repeatInterval,final int lazySkipCount,long delay) {
		
		Runnable task = new Runnable() {
		
			int pollCycleCount = 0;
			
			Model.Device deviceObj = device;
			List<Integer> commandListObj = commandList;
			List<Integer> lazyCommandListObj = lazyCommandList;
			int lazySkipCountObj = lazySkipCount;
			
			@Override
			public void run() {
				 
				List<Integer> pollCommandList = null;
				
				// The modulo is only evaluated when lazy commands exist, so a zero lazySkipCount
				// is harmless without them; when lazy commands are added, a combined copy is built
				// and the caller's list is left as it is.
				if (lazyCommandListObj != null && lazyCommandListObj.size() > 0 && (pollCycleCount % lazySkipCountObj) == 0) {
					pollCommandList = new ArrayList<Integer>();
					pollCommandList.addAll(commandListObj);
					pollCommandList.addAll(lazyCommandListObj);
					
				} else {
					// Without lazy commands the caller's list is used directly, not copied.
					pollCommandList = commandListObj;
				}
				
				boolean status = false;
				logger.debug(clazz.getName()," scheduled device for device ["+deviceObj.getHostname()+"] for commands ["+pollCommandList+"] for pollCycle "+pollCycleCount + " was "+status);
				if (status) {
					pollCycleCount++;
				}
			}
		};
		

		// Unlike simple devices, the first run waits delay milliseconds before the fixed-rate
		// repeats begin.
		ScheduledFuture future = this.schedulerExecutor.scheduleAtFixedRate(task,delay, repeatInterval, TimeUnit.MILLISECONDS);
		compoundTaskRegister.put(device.getUid(),future);
	}
	
	@Override
	public void shutDown() {
		logger.debug(clazz.getName(), "started shutdown");
		// shutdownNow interrupts running polls and drops queued ones, so no new cycle starts after
		// this; the monitor is shut down second.
		schedulerExecutor.shutdownNow();
		deviceMonitor.shutdown();
	}

	@Override
	public boolean isTerminated() {
		return schedulerExecutor.isTerminated() && deviceMonitor.isTerminated();
	}
	
	@Override
	public synchronized void removeDevice(long deviceId) {
		
		Future future =  simpleTaskRegister.get(deviceId);
		if (future !=null) {
			// cancel(false) lets a poll that is already running finish but stops later runs; purge
			// then takes the cancelled task out of the executor's queue at once instead of leaving
			// it there until its next due time. An unknown ID does nothing.
			future.cancel(false);
			this.schedulerExecutor.purge();
			logger.debug(clazz.getName(), "removed device "+deviceId);
		}
	}
	
	@Override
	public synchronized void removeCompoundDevice(Model.Device device) {
		
		// Same cancellation as removeDevice, but looked up in the compound register by the
		// device's UID.
		Future future =  compoundTaskRegister.get(device.getUid());
		if (future !=null) {
			future.cancel(false);
			this.schedulerExecutor.purge();
			logger.debug(clazz.getName(), "removed compound device "+device.getHostname());
		}
	}
	
	private static Integer FOVER_CLI_COMMAND = 5020;
	private static Class<?> clazz = HPMDeviceScheduler.class;

	// Runs after the singleton has been created, so its executor keeps the default thread count
	static {
		NUMBER_SCHEDULER_THREADS = HPMCommunicationProperties.getHPMSchedulerCount();
	}
}
