package com.cisco.ngfw.onbox.backend.util.telemetry.populator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A mock for SystemHealth section of the domain block of telemetry.json file.
 * It accepts every time range, so all time series data is counted.
 *
 */
public class SystemHealthPopulatorMock extends SystemHealthPopulator {

    private static Logger logger = LoggerFactory.getLogger(SystemHealthPopulatorMock.class);

    /**
     * Accepts every range, so items outside the one-day window still count toward averages and
     * peakTimes.
     */
    @Override
    protected boolean checkTimeRanges(Long rangeStartTimeStamp, Long rangeEndTimeStamp) {
        logger.info("Mock for system health populator invoked. Returning true.");
        return true;
    }
}
