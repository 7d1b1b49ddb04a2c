package com.cisco.smx.reporting.monitor.data.processor;

import com.cisco.smx.common.util.StopWatch;
import com.cisco.smx.eventing.engine.common.DeviceInventory;
import com.cisco.smx.reporting.monitor.server.common.HPMCommunicationProperties;
import com.cisco.smx.reporting.monitor.server.common.cache.HPMDataCacheManager;
import com.cisco.smx.reporting.monitor.server.common.cache.HPMDataProcessingCache;
import com.cisco.smx.reporting.monitor.server.common.xml.HpmInventoryManager;
import com.cisco.smx.reporting.monitor.shared.data.HPMDataIf;
import com.cisco.smx.reporting.monitor.shared.data.HPMDevicePollStatus;
import com.cisco.smx.reporting.monitor.shared.data.HPMValueObjectKeys;
import com.cisco.smx.reporting.monitor.shared.data.PollStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import model.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One task handles a single data collection object for one device; data objects and the end of
 * poll cycle object for the same device share one processing unit and may run at the same time on
 * different pool threads.
 */
public class HPMWorkerTask implements Runnable, HPMDataProcessorIf {

	private HPMDataCollectionObj dataCollectionObj = null;
	private static Logger logger = LoggerFactory.getLogger(HPMWorkerTask.class);
	private HpmInventoryManager inventoryMgr = null;
	private HPMDataCacheManager cacheMgr = null;
	private Model.Device device;
	//Convert to ms. User will specify in sec 
	private long processTheadSleepTime = HPMCommunicationProperties.getHpmProcessorEopThreadSleepInterval() * 1000;

	private int OSTYPE_ASA = 6;
	private static final String HPM_WORKER = "HPMWorkerTask";

	public HPMWorkerTask(HPMDataCollectionObj dataCollectionObj) {
		this.dataCollectionObj = dataCollectionObj;
		inventoryMgr = HpmInventoryManager.getInstance();
		cacheMgr = HPMDataCacheManager.getInstance();
	}

	/**
	 * Fired by poller
	 */
	@Override
	public void run() {
		logger.debug("Got Data Collection obj from data collection framework: {}", dataCollectionObj);
		process();
	}

	/**
	 * Entry point to start the processing
	 */
	@Override
	public void process() {

		//Discard the data collection object if device inventory is 
		//removes the device. We still allow EOP object since it will contain 
		//data used for removing cache entries
		if (DeviceInventory.getInstance().getDeviceByDeviceId(
				dataCollectionObj.getDeviceID()) == null && !dataCollectionObj.isEndOfPollCycle()) {
			logger.error("Device is not found "
					+ dataCollectionObj.getDevice().getHostname());
			return;
		}
		device = dataCollectionObj.getDevice();

		HPMDeviceDataProcessUnit processingUnit = HPMDeviceResponseQueueHandler
				.getInstance().getDataProcessUnit(dataCollectionObj);

		// The poll status is cached before the status check, so a failed command is still shown in
		// the GUI cache.
		notifyDevicePollStatus(dataCollectionObj);

		//When polling is failed or data is not received we cannot process
		//the latest data and hence remove the data from queue and process
		//next data
		if (dataCollectionObj.getStatus() != PollStatus.OK
				&& !dataCollectionObj.isEndOfPollCycle()) {
			logger.error("Polling failed for " + dataCollectionObj);
			// The failed command is dropped from the pending list so the EOP wait loop does not
			// wait for output that will never arrive.
			processingUnit.getRemainingCommandList().removeElement(
					dataCollectionObj.getCommandID());
			return;
		}

		//If this is end of poll cycle, then wait if there are any 
		//pending commands, once all command outputs are received 
		//then generate final value objects
		if (dataCollectionObj.isEndOfPollCycle()) {
			processEndOfPollCycle(processingUnit);
			return;
		}

		try {
			//For each poll request under processing unit is present in queue
			//Once a polling data is processed, the data is removed from queue
			processingUnit.putPollData(dataCollectionObj);
			process(processingUnit.getNextPollData(), processingUnit);
		} catch (Throwable e) {
			logger.error("Error while processing the data collection object "
					+ dataCollectionObj, e);
			// Clear the flag so one failure does not block every later record for this device.
			processingUnit.setUnderProcessing(false);
		}

	}

	/**
	 * Process data
	 * 
	 * @param collectionObj
	 * @param processingUnit
	 * @throws Exception
	 */
	private void process(HPMDataCollectionObj collectionObj,
			HPMDeviceDataProcessUnit processingUnit) throws Exception {

		//Right now during EOP, we look for pending response if they are 
		//being null. And without any wait thread() call process to process all the entries
		//And in the case if no entries are added to data processing unit, then they both tries
		//to start processing which results in HPMNotYetInitialisedException
		if (collectionObj == null) {
			return;
		}

		//we are using same process unit for EOP and data processing. 
		//However they are arriving in different thread pool threads	
		//When data processing is not in progress then process the current record
		//or else add on to the queue
		synchronized (processingUnit) {
			//If there are no poll data yet to be processed. 
			//then call direct polling function
			//else call for addign the current record to the queue
			if (processingUnit.isUnderProcessing()) {
				processingUnit.putPollData(collectionObj);
				logger.debug("Data processing unit already under processing. Queueing the request {}",
						collectionObj);
				return;
			}

			processingUnit.setUnderProcessing(true);
		}

		try {
			logger.info("Start processing for data {}", collectionObj);
			logger.debug("Processing Unit Status {}", processingUnit);

			//This will not be applicable for EOP dummy object.
			logger.debug("HPM Parsing Start");
			if (!collectionObj.isEndOfPollCycle()) {
				parseRespnose(collectionObj, processingUnit);
			}

			//Attributes which are having dependency with CLI should be
			//created here
			generateDerivedAttributes(collectionObj, processingUnit);

			//After CLI specific data parsed then normalize them to MOC objects
			Collection<HPMDataIf> valueObjectList = createValueObjects(
					collectionObj, processingUnit);

			//Once value objects are generated then process them
			//for data conversion, alert generation and caching in GUI
			if (!valueObjectList.isEmpty()) {
				processValueObjects(processingUnit, collectionObj,
						valueObjectList);
			}

		} catch (Throwable e) {
			logger.error("Error while processing " + collectionObj, e);
		} finally {
			// The flag is cleared in finally, so a failed record still lets queued records and the
			// EOP loop continue. The command is removed here so the EOP wait loop can finish.
			processingUnit.setUnderProcessing(false);
			//Once the processing is completed, remove reference to the 
			//CLI from unit. If not computation required by the entries
			//in this entry, then process data object
			processingUnit.getRemainingCommandList().remove(
					collectionObj.getCommandID());

			//Remove the data collection cache entry
			cacheMgr.getDataCollectionCache().remove(collectionObj.getPollKey(),
					collectionObj.getCommandID().toString());
		}
	}

	/**
	 * @param processingUnit
	 * @param collectionObj
	 * @param valueObjects
	 */
	private void processValueObjects(HPMDeviceDataProcessUnit processingUnit,
			HPMDataCollectionObj collectionObj, Collection<HPMDataIf> valueObjects) {

		try {
			logger.debug("HPM value Object processing Start for {}", collectionObj);

			StopWatch.start(HPM_WORKER);
			//Caching in GUI cache
			for (HPMDataIf valueObj : valueObjects) {
				logger.debug("Processing value object {}", valueObj);

				if (updateGuiValueObjCache(valueObj)) {
					//Cached, nothing more to do
				} else {
					logger.debug("Previous object exists, hence not updating GUI object KEY {}",
							valueObj.getKey());
				}
			}

			logger.debug("HPM Value Object Processing End");
			logger.debug("ValueObjects processing time: {}", StopWatch
					.stop(HPM_WORKER));
		} catch (Throwable e) {
			logger.error("Error while processing value objects for "
					+ collectionObj, e);
		}
	}

	/**
	 * When EOP is reached, all remaining records need to be processed and final
	 * value objects to be generated
	 * 
	 * @param processingUnit
	 */
	private void processEndOfPollCycle(HPMDeviceDataProcessUnit processingUnit) {
		try {
			logger.debug("End Of Polling reached for {}", dataCollectionObj);

			//Get iteration count for processing
			int eopIterationCount = getIterationCount(processingUnit
					.getRemainingCommandList().size());

			logger.debug("Iteration Count for {} is {}", dataCollectionObj, eopIterationCount);

			// Because the count is checked with >= 0, the loop runs at most count + 1 times, so
			// even a count of 0 allows one wait of processTheadSleepTime before the cycle is
			// finished anyway.
			while (!processingUnit.getRemainingCommandList().isEmpty()
					&& eopIterationCount >= 0) {
				logger.debug("Waiting for remaining commands to complete processing! {} for {}",
						processingUnit.getRemainingCommandList(), dataCollectionObj);

				// Queued records are drained only while nobody else is processing. If a data
				// thread holds the unit, the loop just sleeps and checks again.
				if (!processingUnit.isUnderProcessing()) {
					HPMDataCollectionObj collectionObj = processingUnit
							.getNextPollData();
					logger.debug("Next collection object {}", collectionObj);
					while (collectionObj != null) {

						try {
							process(collectionObj, processingUnit);
						} catch (Exception e) {
							logger.error("Error while processing the data collection object "
											+ collectionObj, e);
						}

						collectionObj = processingUnit.getNextPollData();
					}
				}

				if (!processingUnit.getRemainingCommandList().isEmpty()) {
					logger.debug("Going to sleep !! eopIteration count {}", eopIterationCount);
					Thread.sleep(processTheadSleepTime);
				} else {
					break;
				}

				eopIterationCount = eopIterationCount - 1;
			}

			if (!processingUnit.getRemainingCommandList().isEmpty()) {
				logger.error("The following CLIs are not processed. But proceeding with the EOP! Unprocessed commands "
								+ processingUnit.getRemainingCommandList());
			}

			// The EOP object is passed through process() so derived attributes and value objects
			// are built once more with everything cached for this poll. parseRespnose is skipped
			// for it.
			process(dataCollectionObj, processingUnit);

			//This will assist in future for removing old entry.
			//When CLI removed from database then processingUnit.getGeneratedProcessingCacheAttributesKeys() will not give
			//previously generated attributes.
			cacheMgr.getDataProcessingCache().removeCurentPollEntries(
					dataCollectionObj.getPollKey(),
					processingUnit.getGeneratedProcessingCacheAttributesKeys());

			if (processingUnit.getRemainingCommandList().size() != 0)
				logger.error("Unprocessed Commands: "
						+ processingUnit.getRemainingCommandList());

			if (processingUnit.getRemainingDerivedAttributes().size() != 0)
				logger.error("Unprocessed derived attributes list: "
						+ processingUnit.getRemainingDerivedAttributes());

			if (processingUnit.getRemainingValueObjectKeys().size() != 0)
				logger.error("Unprocessed value objects list: "
						+ processingUnit.getRemainingValueObjectKeys());
			else
				logger.debug("Congrats!! All values objects are generated {}", dataCollectionObj);

			// if device is removed from config, remove its cache
			if (DeviceInventory.getInstance().getDeviceByDeviceId(
					dataCollectionObj.getDeviceID()) == null) {
				logger.debug("Device is deleted/non monitored. Removing cache entries. {}",
						dataCollectionObj.getDevice().getNameAddress());
				HPMDataCacheManager.getInstance().getGuiValueObjectCache()
						.removeDeviceEntries(dataCollectionObj.getDevice());

			}
			// If device is modified..
			else if (DeviceInventory.getInstance().getDeviceByDeviceId(
					dataCollectionObj.getDeviceID()).getHwType() == Model.Device.Hw_type.ASA
					&& !dataCollectionObj.isVpnConfigured()) {
				logger.debug("Device's VPN state modified. {}", device.getNameAddress());
				//if VPN is unmonitored, remove VPN cache entries
				logger.debug("Device's VPN is unmonitored. Removing VPN cache entries. {}", device.getNameAddress());
				HPMDataCacheManager.getInstance().getGuiValueObjectCache()
						.removeVPNValueObjects(DeviceInventory.getInstance().getDeviceByDeviceId(dataCollectionObj.getDeviceID()));
			}

			//Remove the processing unit
			HPMDeviceResponseQueueHandler.getInstance().removeDataProcessingUnit(
					dataCollectionObj);

			logger.info("Finished processing EOP for {}", dataCollectionObj);
		} catch (Exception e) {
			logger.error("Error while processing the EOP data collection object "
					+ dataCollectionObj, e);
		}
	}

	/**
	 * Get iteration count for running EOP thread
	 * 
	 * @param remainingCLICount
	 * @return
	 */
	private int getIterationCount(int remainingCLICount) {
		// Integer division happens before the float conversion, so the fraction is already lost
		// and Math.round changes nothing: 5 remaining commands over 2 threads gives 2, and fewer
		// commands than threads gives 0.
		float count = remainingCLICount
				/ HPMCommunicationProperties.getHpmProcessorThreads();
		return Math.round(count);

	}

	/**
	 * Update GUI value object cache for historical data
	 * 
	 * @param valueObj
	 * @return
	 */
	private boolean updateGuiValueObjCache(HPMDataIf valueObj) {
		return cacheMgr.getGuiValueObjectCache().cacheValueObject(valueObj);
	}

	/**
	 * Generate value objects
	 * 
	 * @param collectionObj
	 * @param processingUnit
	 * @return
	 * @throws Exception
	 */
	private Collection<HPMDataIf> createValueObjects(
			HPMDataCollectionObj collectionObj,
			HPMDeviceDataProcessUnit processingUnit) throws Exception {

		Collection<HPMDataIf> valueObjects = new ArrayList<HPMDataIf>();

		try {
			logger.debug("HPM  Value Object Generation Start for {}", collectionObj);
			String classStr = null;
			StopWatch.start(HPM_WORKER);
			// The generator class is always looked up with OSTYPE_ASA, whatever the device's
			// hardware type.
			classStr = inventoryMgr.getValeObjectGeneratorClass(OSTYPE_ASA, false); 
			logger.debug("Value Object Generator class {}", classStr);

			Class<?> generatorClass = Class.forName(classStr);
			HPMValueObjectCreatorIf valueObjectGenerator = (HPMValueObjectCreatorIf) generatorClass
					.newInstance();
			try {
				valueObjects.addAll(valueObjectGenerator.creteValueObjects(
						collectionObj,
						processingUnit.getRemainingValueObjectKeys()));
			}
			// this is to make sure that other routines are also working.
			catch (Exception e) {
				logger.error("Error while creating value objects", e);
			}

			// Keys of generated objects are removed from the remaining list so later records and
			// the VPN generator do not generate them again. The remaining list is also what the
			// EOP logs as unprocessed.
			removeGeneratedValueObjects(valueObjects,
					processingUnit.getRemainingValueObjectKeys());

			// VPN value objects are only generated for ASA devices that report a configured VPN,
			// and they use the VPN generator class from the same inventory.
			if (device.getHwType() == Model.Device.Hw_type.ASA && (collectionObj.isVpnConfigured() == true)) {
				classStr = inventoryMgr.getValeObjectGeneratorClass(OSTYPE_ASA, true); 
				logger.debug("HPM VPN Value Object Generation Start");

				generatorClass = Class.forName(classStr);
				valueObjectGenerator = (HPMValueObjectCreatorIf) generatorClass
						.newInstance();
				// to make sure that other routines are also working
				try {
					valueObjects.addAll(valueObjectGenerator.creteValueObjects(
							collectionObj,
							processingUnit.getRemainingValueObjectKeys()));
				} catch (Exception e) {
					logger.error("Error while creating VPN value objects", e);
				}
			}

			removeGeneratedValueObjects(valueObjects,
					processingUnit.getRemainingValueObjectKeys());

			logger.debug("HPM Value Object Creation End for {}. ValueObjects creation time: {}",
					collectionObj, StopWatch.stop(HPM_WORKER));

			logger.debug("Created value objects {}", valueObjects);
		} catch (Throwable e) {
			logger.error("Error while creating value object ", e);
		}

		return valueObjects;
	}

	/**
	 * Remove all valueobject entries which are generated
	 * 
	 * @param valueObjects
	 * @param remainingValueObjectKeys
	 */
	private void removeGeneratedValueObjects(
			Collection<HPMDataIf> valueObjects,
			Collection<HPMValueObjectKeys> remainingValueObjectKeys) {
		for (HPMDataIf data : valueObjects) {
			remainingValueObjectKeys.remove(data.getKey());
		}
	}

	/**
	 * Generate derived attributes
	 * 
	 * @param collectionObj
	 * @param processingUnit
	 * @throws Exception
	 */
	private void generateDerivedAttributes(
			HPMDataCollectionObj collectionObj,
			HPMDeviceDataProcessUnit processingUnit) throws Exception {

		try {
			logger.debug("HPM derived attribute generation Start for {}", collectionObj);
			StopWatch.start(HPM_WORKER);
			String classStr = inventoryMgr.getComplexAttributeGeneratorClassName(OSTYPE_ASA, false);
			logger.debug("Derived Attr generator class {}", classStr);

			Class<?> derivedAttrGenClass = null;
			HPMDerviedAttrGeneratorIf derivedAttrGenerator = null;
			HashMap<String, Serializable> attributeMap = new HashMap<String, Serializable>();

			// A null class name means this OS type has no derived attribute generator, and an
			// empty map is cached.
			if (classStr != null) {

				derivedAttrGenClass = Class.forName(classStr);
				derivedAttrGenerator = (HPMDerviedAttrGeneratorIf) derivedAttrGenClass
						.newInstance();
				try {
					attributeMap = derivedAttrGenerator.generateDerivedAttrs(
							collectionObj.getPollKey(),
							processingUnit.getRemainingDerivedAttributes());
				}
				// this is to make sure that other routines are also working.
				catch (Exception e) {
					logger.error("Derived Attr generation for failed ", e);
				}

			}

			// The base attributes are removed first so the VPN generator only sees the derived
			// attributes that are still pending.
			processingUnit.removeGeneratedDerivedAttrList(attributeMap.keySet());

			if (device.getHwType() == Model.Device.Hw_type.ASA && (collectionObj.isVpnConfigured() == true)) {
				logger.debug("Derived Attr generation for VPN start");
				classStr = inventoryMgr.getComplexAttributeGeneratorClassName(OSTYPE_ASA, true);
				logger.debug("VPN Derived Attr generator class {}", classStr);
				HashMap<String, Serializable> vpnAttributes = null;
				if (classStr != null) {

					derivedAttrGenClass = Class.forName(classStr);
					derivedAttrGenerator = (HPMDerviedAttrGeneratorIf) derivedAttrGenClass
							.newInstance();
					try {
						vpnAttributes = derivedAttrGenerator
								.generateDerivedAttrs(collectionObj.getPollKey(),
										processingUnit
												.getRemainingDerivedAttributes());
					}
					// this is to make sure that other routines are also working.
					catch (Exception e) {
						logger.error("Derived Attr generation for failed ", e);
					}

				}
				if(vpnAttributes != null){
					attributeMap.putAll(vpnAttributes);
				}
			}

			processingUnit.removeGeneratedDerivedAttrList(attributeMap.keySet());

			//Updating generated attributes
			cacheMgr.getDataProcessingCache().cacheAttributMap(
					collectionObj.getPollKey(), attributeMap);

			//Keeping track of generated attributes. 
			processingUnit.addAllGeneratedProcessingCacheAttributesKeys(attributeMap.keySet());

			logger.debug("Generated attributes: {}", attributeMap.keySet());
			logger.debug("HPM Derived Attribute Generation End for {}. Generation time: {}",
					collectionObj, StopWatch.stop(HPM_WORKER));
		} catch (Throwable e) {
			logger.error("Derived Attribute generation failed for "
					+ collectionObj, e);
		}
	}

	/**
	 * Parse all responses
	 * 
	 * @param collectionObj
	 * @param unit
	 * @throws Exception
	 */
	private void parseRespnose(HPMDataCollectionObj collectionObj,
			HPMDeviceDataProcessUnit unit) throws Exception {

		try {
			logger.debug("Parsing Start for {}", collectionObj);
			StopWatch.start(HPM_WORKER);
			// Note: Assuming that the commandTag name is unique across all document
			String classStr = inventoryMgr.getParserClassName(collectionObj
					.getCommandID());
			logger.debug("Parser class {}", classStr);
			Class<?> parserClass = Class.forName(classStr);
			HPMDataParserIf parser = (HPMDataParserIf) parserClass.newInstance();

			HashMap<String, Serializable> attributeMap = parser.parse(collectionObj);
			//Updating parsed output
			HPMDataProcessingCache processingCache = cacheMgr
					.getDataProcessingCache();
			processingCache.cacheAttributMap(collectionObj.getPollKey(),
					attributeMap);

			//Keeping track of generated attributes. 
			unit.addAllGeneratedProcessingCacheAttributesKeys(attributeMap.keySet());

			logger.debug("Cached attributeMap: {}", attributeMap);
			logger.debug("Parsed attributes: {}", attributeMap.keySet());
			logger.info("HPM Parsing End for {}. Parsing time {}", collectionObj,
					StopWatch.stop(HPM_WORKER));
		} catch (Throwable e) {
			logger.error("Data parsing failed for " + collectionObj, e);
		} finally {
			//Remove the data collection cache entry
			cacheMgr.getDataCollectionCache().remove(collectionObj.getPollKey(),
					collectionObj.getCommandID().toString());
		}
	}

	/**
	 * 
	 * @param dataCollectionObj
	 */
	public static void notifyDevicePollStatus(HPMDataCollectionObj dataCollectionObj) {
		HPMDevicePollStatus pollStatus = null;
		logger.debug("Notifying datacollection object: {}", dataCollectionObj);
		try {
			if (dataCollectionObj.isEndOfPollCycle()) {
				pollStatus = (HPMDevicePollStatus) HPMDataCacheManager
						.getInstance()
						.getGuiValueObjectCache()
						.getValueObject(dataCollectionObj.getDeviceID(),
								HPMValueObjectKeys.DEVICE_POLL_STATUS);

				// If no status was cached yet, a new one is made with an empty command string, so
				// the EOP can still mark polling as finished.
				if (pollStatus == null) {
					pollStatus = new HPMDevicePollStatus(dataCollectionObj
							.getDeviceID(), dataCollectionObj.getPolledTime(),
							dataCollectionObj.getStatus(), "");
				}

				pollStatus.setPollingInProgress(false);
			} else {
				// A command ID of -1 has no inventory command, so the status is stored without
				// command text.
				if (dataCollectionObj.getCommandID().intValue() != -1) {
					pollStatus = new HPMDevicePollStatus(dataCollectionObj
							.getDeviceID(), dataCollectionObj.getPolledTime(),
							dataCollectionObj.getStatus(), HpmInventoryManager
									.getInstance().getCommand(
											dataCollectionObj.getCommandID()
													.intValue()).getValue(),
							dataCollectionObj.getFailedCommandReason());
				} else {
					pollStatus = new HPMDevicePollStatus(dataCollectionObj
							.getDeviceID(), dataCollectionObj.getPolledTime(),
							dataCollectionObj.getStatus(), null,
							dataCollectionObj.getFailedCommandReason());
				}
			}
			HPMDataCacheManager.getInstance().getGuiValueObjectCache()
			.cacheValueObject(pollStatus);
			logger.debug("Processed device poll status {}", pollStatus);
		} catch (Exception e) {
			logger.error("Failed to update the device poll status"
					+ pollStatus, e);
		}
	}
}
