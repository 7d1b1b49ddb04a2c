/*
 * Turns the on-box event consumer on or off by running short Perl one-liners through
 * ProcessTaskHelper, then runs a reconfigure of the event handler. Each step is a separate process
 * with a one-minute timeout, and success means both steps exited with code 0.
 */
package com.cisco.ngfw.onbox;

import com.cisco.sensor.SensorProcessTaskHelper;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Use this helper to execute commands on the sensor.
 *
 */
@Component
public class SensorProcessTaskHelperImpl implements SensorProcessTaskHelper {
    @Autowired
    ProcessTaskHelper processTaskHelper;
    private final Logger logger = LoggerFactory.getLogger(SensorProcessTaskHelperImpl.class);
    /**
     * Milliseconds allowed for each Perl process.
     */
    private static final long TIMEOUT = 60000; //1 minute
    /**
     * The script string is appended after "-e", so each command runs as a one-line Perl program
     * with these modules loaded.
     */
    private static final String[] PERL_BOILERPLATE = {"perl", "-MFlyLoader", "-MData::Dumper", "-e"};
    private static final String DISABLE_EVENT_CONSUMER = "print Dumper SF::EventHandler::disableConsumer(\"OnboxEventing\")";
    private static final String ENABLE_EVENT_CONSUMER = "print Dumper SF::EventHandler::enableConsumer(\"OnboxEventing\")";
    private static final String RECONFIGURE_EVENT_HANDLER = "print Dumper SF::EventHandler::Reconfigure()";

    /**
     * Enable or Disable the on-box event consumer
     */
    @Override
    public boolean setEventConsumerEnabled(boolean isEnable) {
        boolean isSuccess = false;
        // Reconfigure only runs after the enable or disable step succeeded, so a failed toggle
        // never reaches it and the method returns false.
        ProcessResponse response = executePerlCmd(isEnable ? ENABLE_EVENT_CONSUMER : DISABLE_EVENT_CONSUMER);

        if (response != null && response.getExitCode() == 0) { //enable or disable succeeded, now reconfigure
            response = executePerlCmd(RECONFIGURE_EVENT_HANDLER);
            if (response != null && response.getExitCode() == 0) //reconfigure succeeded
            {
                isSuccess = true;
            }
        } else if (response != null) {
            response.getResult().forEach(r -> logger.error(r));
        }
        return isSuccess;
    }

    private ProcessResponse executePerlCmd(String cmdString) {
        // ArrayUtils.add returns a new array, leaving the shared boilerplate unchanged; its result
        // is typed Object[] but built with the String component type, so the cast holds.
        String[] cmd = (String[]) ArrayUtils.add(PERL_BOILERPLATE, cmdString);
        ProcessResponse response = processTaskHelper.executeWithTimeout(cmd, TIMEOUT, true);
        // A non-zero exit code is logged and turned into null, which callers treat as failure.
        if (response.getExitCode() == 0) {
            logger.info("The perl commnad " + cmdString + " execution was successful");
        } else {
            logger.error("The perl command " + cmdString + " execution failed with code: " + response.getExitCode());
            return null;
        }
        return response;
    }
}
