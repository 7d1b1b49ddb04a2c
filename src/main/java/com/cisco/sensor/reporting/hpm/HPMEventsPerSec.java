/*
 * Turns a count from SensorReportEngineManager into a per-second rate over the time since the
 * previous reading. Each call moves the reference time forward, so the first interval is measured
 * from when the object was built.
 */
package com.cisco.sensor.reporting.hpm;

import com.cisco.sensor.reporting.SensorReportEngineManager;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HPMEventsPerSec extends HPMEventField {

    private static Logger logger = LoggerFactory.getLogger(HPMEventsPerSec.class);
    private static final String EVENTS_PER_SEC_FIELD_NAME = "Events_Per_Sec";
    private String _clazz = HPMEventsPerSec.class.getName();
    private long previousTime = new Date().getTime();

    @Override
    public String getFieldName() {
        return EVENTS_PER_SEC_FIELD_NAME;
    }

    @Override
    protected Integer fetchFieldValue() {

        return (int) readEventsPerSec();

    }

    public long readEventsPerSec() {

        long now = new Date().getTime();
        long duration = now - previousTime;
        // The count is scaled by 1000 over the elapsed milliseconds: 5000 events over 2500 ms
        // gives 2000. A zero interval returns 0 instead of dividing.
        long eps = (duration == 0l) ? 0 : 1000L * SensorReportEngineManager.getTotalInstEps() / duration;
        previousTime = now;

        logger.debug(_clazz, "events per sec:" + eps);
        return eps;
    }

}
