/*
 * Startup hook for non-production runs: rather than starting eventing, it only stops the injected
 * report engine manager, and it logs and swallows any exception so startup carries on.
 */
package com.cisco.sensor.event.engine;

import com.cisco.sensor.reporting.SensorReportEngineManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class EventEngineStartupDevImpl implements EventEngineStartupIf {

	private static Logger logger = LoggerFactory.getLogger(EventEngineStartupDevImpl.class);
	
	@Autowired
	SensorReportEngineManager sensorReportEngineManager;
	
	@Override
	public void onSystemStartup() {
		try {
			logger.info("Stopping report engine manager in non-production mode");
			sensorReportEngineManager.setStop();
		} catch (Exception e) {
			logger.warn("Got exception with stop report engine", e);
		}
	}

}
