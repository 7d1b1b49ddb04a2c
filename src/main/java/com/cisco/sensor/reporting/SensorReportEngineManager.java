package com.cisco.sensor.reporting;

import com.cisco.sensor.event.parse.EvFieldDecoder;
import com.cisco.sensor.event.parse.InvalidDataFormatException;
import com.cisco.smx.eventing.engine.sharedbuffer.DeviceEventSharedBuffer;
import com.cisco.smx.eventing.event.EvType;
import com.cisco.smx.eventing.event.EvTypeIdUtils;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.VirtualFieldPopulator;
import com.cisco.smx.eventing.event.capture.EventReceiver;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.reporting.BucketRotator;
import com.cisco.smx.reporting.ReportEngineManager;
import com.cisco.smx.reporting.ReportEngineParameters;
import com.cisco.smx.reporting.config.XmlReportConfig;
import com.cisco.smx.reporting.store.ReportStore;
import com.cisco.smx.reporting.topn.TopNReportEngine;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregates the reports for sensor-event based reporting.
 *  
 * @see Event
 *
 */
public class SensorReportEngineManager extends ReportEngineManager {
	
	private String _clazz = SensorReportEngineManager.class.getName();
	private static Logger logger = LoggerFactory.getLogger(SensorReportEngineManager.class);
	private SensorTopNBucketRotator sensorTopNBucketRotator;
	private DeviceEventSharedBuffer sharedBuffer;
	
	
    
    /**
     * A class for receiving the hpm-event data as JSON field maps over an 
     * IPC connection. 
     */
    class HPMEventReceiver extends EventReceiver {
    	private String _clazz = HPMEventReceiver.class.getName();
    	
    	public HPMEventReceiver() {
    		connectionString = "ipc:///tmp/onbox-hpm";
    	}
    	@Override
    	public Event getNextEvent() throws IllegalAccessException, InstantiationException, UnknownHostException {
    		byte[] bytes;
    		Event event = null;
    		if (client != null) {
    			// Blocks until a message arrives; with no client connected, null is returned at
    			// once and the caller loops again.
    			bytes = client.recv(0);
    			try {    	
    				Map<String, String> map =  new Gson().fromJson(new String(bytes), new TypeToken<Map<String, String>>(){}.getType());
    				EvFieldDef efd = null;
    				EvField field = null;
    				event = new Event();
    				// Every hpm event gets the same type, severity 6 and id 1; only the receive
    				// time and fields vary.
    				event.setEventTypeId(EvTypeIdUtils.getEvTypeId(EvType.HPM_EVENT, 1));
    				event.setSeverity((byte)6);
    				event.setRecvTime(System.currentTimeMillis());
    				event.setId(1L);
    				EvFieldCatalog catalog = EvFieldCatalog.getInstance();
    				for (String fieldName: map.keySet()) {
    				    efd	= catalog.getEvFieldDefByName(fieldName);
    				    // Names unknown to the catalog, or values the decoder rejects, yield a
    				    // null field and are left out of the event.
    				    field = EvFieldDecoder.getEvField(efd, catalog, map.get(fieldName));
    					if (field != null) {
    						event.addField(field);
    					}
    				}
    			} catch (InvalidDataFormatException e) {
    				logger.error(_clazz,"Exception caught while processing hpm data:", e);
    			}
    		}
    		return event;
    	}
    }
    
    class HPMEventProcessor implements Runnable {
    	private final String HPM_EVENT_PROCESSOR = "HPMEventProcessor";
    	private String _clazz = HPMEventProcessor.class.getName();
    	private EventReceiver eventReceiver = null;
    	
    	public HPMEventProcessor() {
    		
    	}
    	@Override
    	public void run() {
    		Thread.currentThread().setName(HPM_EVENT_PROCESSOR);
    		logger.info(_clazz,"Thread "+Thread.currentThread().getName()+" started");
    		eventReceiver = new HPMEventReceiver();
    		eventReceiver.connect();
    		Event event = null;
    		// Polls until the stop flag is set; one failed event is logged and the loop continues.
    		while (!stop) {
    			try {
    				event = eventReceiver.getNextEvent();
    				if (event != null) {
    					logger.debug(_clazz, new Object[] {"received hpm event, ", event, null});
    					processEvent(event);
    				}
    				
    			} catch (Exception ex) {
    				logger.error(_clazz, "Exception caught in HPMEventProcessor run method", ex);
    			}
    		}
    		// Runs only once the loop has ended on the stop flag.
    		eventReceiver.disconnect();
            logger.info(_clazz,"Thread "+Thread.currentThread().getName()+" stopped");
    	}
    }

    private Thread hpmThread = null;
    /**
     * Shared by all instances; counts events since the last call to getTotalInstEps.
     */
    private static AtomicLong totalEps = new AtomicLong(0);
	public SensorReportEngineManager(String name, List<ReportStore> sensorStorage,
			List<Long> list, List<Long> list2, boolean autoGC,
			ReportEngineParameters params, String configFileName,
			VirtualFieldPopulator virtualFieldPopulator, EventReceiver _receiver) {
		super(name, sensorStorage, list, list2, autoGC, params, configFileName, virtualFieldPopulator, _receiver);
	}
	/**
	 * Starts the thread that receives and processes hpm events. 
	 */
	public void initializeHPMThread() {
		hpmThread = new Thread(new HPMEventProcessor());
		hpmThread.start();
	}
	
	protected BucketRotator createTopNBucketRotator() {
		sensorTopNBucketRotator = new SensorTopNBucketRotator(this, _rotatorParams);
		return sensorTopNBucketRotator;
	}
	
	@Override
	public void processEvent(QueryRecord evt) {
		super.processEvent(evt);
		// The event goes on to the shared buffer, whose store reader writes it to the event store.
		if (sharedBuffer != null && evt instanceof Event) {
			sharedBuffer.takeEvent((Event) evt, DeviceEventSharedBuffer.INPUT_PORT);
		}
		// Counted after the superclass has processed the event, so an exception there leaves the
		// count unchanged.
		totalEps.addAndGet(1);
	}

	public void setSharedBuffer(DeviceEventSharedBuffer sharedBuffer) {
		this.sharedBuffer = sharedBuffer;
	}

    public final static long  getTotalInstEps() {
    	// Reading resets the counter, so each call returns the events seen since the previous
    	// call.
    	return totalEps.getAndSet(0);
    }

	@Override
	public void setStop() {
		logger.info(_clazz, "Shutting down SensorReportEngine");
		if (hpmThread != null) {
			logger.info(_clazz, "Shutting down hpm receiver thread");
		}
		super.setStop();
		// Assumes createTopNBucketRotator has already run; otherwise the rotator is null here.
		sensorTopNBucketRotator.stop();
	}
	
    /**
     * Disables or enables report engines according to whether the simple name 
     * of a report engine is in the given comma-separated string of report engine 
     * names.
     * 
     * A report engine can be disabled only if it is not in the set returned by
     * getNeverDisableReportNames().
     * 
     * @param reportEngineNames A comma-separated String
     */
    public void disableReportEngines(String reportEngineNames) {
    	// Null means an empty list, so every engine ends up enabled.
    	if (reportEngineNames == null) {
    		reportEngineNames = "";
    	}
    	Set<String> names = new HashSet<String>();
    	for (String name: reportEngineNames.split(",")) {
    		names.add(name.trim());
    	}
    	disableReportEngines(names);
    }
    
    /**
     * Disables or enables report engines according to whether the simple name of 
     * a report engine is in the given set of report engine names.
     * 
     * A report engine can be disabled only if it is not in the set returned by
     * getNeverDisableReportNames().
     * 
     * @param reportEngineNames A set of report engine names.
     */
    public synchronized void disableReportEngines(Set<String> reportEngineNames) {
    	Set<String> neverDisableReportNames = getNeverDisableReportNames();
    	for (String reportEngineName: _reportEngines.keySet()) {
    		TopNReportEngine reportEngine = _reportEngines.get(reportEngineName);
    		// Matching is exact and case-sensitive against the keys of the engine map.
    		boolean disable = 
    				reportEngineNames.contains(reportEngineName) && 
    				!neverDisableReportNames.contains(reportEngineName);
    		logger.info(getClass().getName(), "Setting disabled state: report engine name=" + reportEngineName + ", disable=" + disable);
    		
    		reportEngine.setDisabled(disable);
    	}
    }
    
    /**
     * A report engine can never be disabled if it is in the set returned by this method.
     * 
     * The comma-separated values in the system property never.disable.reports  
     * are returned as the names of the report engines.
     * 
     * @return A set of the names of report engines.
     */
    public Set<String> getNeverDisableReportNames() {
    	String neverDisableReports = System.getProperty("never.disable.reports");
    	Set<String> neverDisableReportNames = new HashSet<String>();
    	if (neverDisableReports != null) {
    		for (String name: neverDisableReports.split(",")) {
    			if (!name.trim().isEmpty()) {
    				// The trimmed name is stored, so " a" in the property matches engine "a".
    				neverDisableReportNames.add(name.trim());
    			}
    		}
    	}
    	return neverDisableReportNames;
    }
    
    /**
     * Separates the known report configs into two sets. Put the enabled report configs 
     * in enabledConfigs and the disabled report configs in disabledConfigs.
     * 
     * @param enabledConfigs The enabled report configs.
     * @param disabledConfigs The disaled report configs.
     */
    public void getReportEngineConfigs(Collection<XmlReportConfig> enabledConfigs, Collection<XmlReportConfig> disabledConfigs) {
    	for (XmlReportConfig xmlConfig: _reportConfigs) {
    		TopNReportEngine reportEngine = _reportEngines.get(xmlConfig.name);
    		// Assumes every config name has an engine in the map.
    		if (reportEngine.isDisabled()) {
    			disabledConfigs.add(xmlConfig);
    		}
    		else {
    			enabledConfigs.add(xmlConfig);
    		}
    	}
    }
    
    /**
     * Gets the disable property from the default report config file, and enables/disables 
     * the report engines accordingly.
     */
    public void disableReportEnginesFromConfig() {
    	Properties prop = getReportConfProperties();
		// If the config file property is unset, the properties are null and nothing is changed.
		if (prop == null) {
			return;
		}
		disableReportEngines(prop.getProperty("disable.report.engines"));
    }
    
    /**
     * Disables report engines according to reportEngineNamesToDisable, and 
     * updates the report config file for persisting the result.
     * 
     * @param reportEngineNamesToDisable The names of the report engines in 
     * comma-separated values.
     * 
     * @throws IOException Thrown if the report config file cannot be updated.
     */
    public void disableReportEnginesAndSaveToConfig(String reportEngineNamesToDisable) throws IOException {
    	disableReportEngines(reportEngineNamesToDisable);
    	Properties prop = getReportConfProperties();
    	// The raw string is stored as given; a null argument makes setProperty throw after the
    	// engines were already updated.
    	prop.setProperty("disable.report.engines", reportEngineNamesToDisable);
    	// Truncates and rewrites the whole file, dropping comments and any ordering the file had.
    	try (OutputStream out = new FileOutputStream(System.getProperty("report.conf.file"), false)) {
    		prop.store(out, "");
    	}
    }
    
    /**
     * @return The properties in the report config file.
     */
    public Properties getReportConfProperties() {
    	String reportConfigFile = System.getProperty("report.conf.file");
    	if (reportConfigFile == null || reportConfigFile.trim().isEmpty()) {
    		logger.error(getClass().getName(), "System property report.conf.file is not defined");
    		// Callers get null here, not an empty Properties object.
    		return null;
    	}
    	Properties prop = new Properties();
    	// A missing or unreadable file yields the entries read so far, possibly none.
    	try (FileInputStream in = new FileInputStream(reportConfigFile)) {
			prop.load(in);
		} 
    	catch (FileNotFoundException e) {
    		// ignored; the properties read so far are returned
		} 
    	catch (IOException e) {
    		// ignored; the properties read so far are returned
		}
    	return prop;
    }
	
}
