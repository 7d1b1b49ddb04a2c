/*
 * Production startup sequence: it initializes the sensor event manager, schedules the HPM event
 * task, and turns the eventing consumer off through the process task helper. It then looks up the
 * real-time manager from the Spring context and starts its background reader. The steps run in
 * that fixed order. A failed consumer disable, or a null real-time manager, is only logged and
 * does not stop the other steps.
 */
package com.cisco.sensor.event.engine;

import com.cisco.sensor.SensorProcessTaskHelper;
import com.cisco.sensor.eventing.engine.realtime.SensorRealTimeManager;
import com.cisco.sensor.reporting.hpm.HPMEventTaskScheduler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class EventEngineStartupImpl implements EventEngineStartupIf {

	private static final String _clazz = EventEngineStartupImpl.class.getName();

	private static Logger logger = LoggerFactory.getLogger(EventEngineStartupImpl.class);

	@Autowired
	SensorEventManager sensorEventManager;

	@Autowired
	HPMEventTaskScheduler hpmEventTaskScheduler;

	@Autowired
	ApplicationContext applicationContext;

	@Autowired
	SensorProcessTaskHelper processTaskHelper;

	@Override
	public void onSystemStartup() {
		sensorEventManager.init();
		hpmEventTaskScheduler.scheduleHPMEventTask();
		if (!processTaskHelper.setEventConsumerEnabled(false)) {
			logger.error(_clazz, "could not disable eventing consumer");
		}
		SensorRealTimeManager realtimeManager = applicationContext
				.getBean(SensorRealTimeManager.class);
		if (realtimeManager != null) {
			realtimeManager.startBGReader();
		} else {
			logger.warn("could not start background reader as realtimeManager is null");
		}

	}
}
