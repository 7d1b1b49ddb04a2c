/*
 * Runs a one-off Perl command during bootstrap that calls modifyVRTDownloadFreq with a frequency
 * of 0 and prints the result through Data::Dumper. The command runs through
 * ProcessTaskHelper.executeWithTimeout under a ten-minute limit. A non-zero exit code is only
 * logged, while any exception is turned into an NGFWApplicationException so the bootstrap caller
 * sees the failure.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The bootstrap of SecurityIntelligenceFeedsDeviceSchedule. Disables the default FeedUpdate download frequency
 **/

@Component
public class SecurityIntelligenceFeedsDeviceScheduleBootstrap extends EntityBootstrap {

    private static Logger logger = LoggerFactory.getLogger(SecurityIntelligenceFeedsDeviceScheduleBootstrap.class);

    @Autowired
    ProcessTaskHelper processTaskHelper;

    // Set the process timeout to 10mins
    private static final long TIMEOUT = 10 * 60 * 1000;

    ServiceParam serviceParam = new ServiceParam().userName("").fromClientRequest(false);

    private static int feedFrequency = 0;// FeedUpdate download frequency; 0 disables the scheduled download
    /**
     * Built once at class load by string concatenation, so with feedFrequency at 0 the Perl
     * expression ends in modifyVRTDownloadFreq(0); changing feedFrequency later would not alter
     * this string.
     */
    private static String methodName = "print Dumper SF::IPReputation::IPListEOSupport::modifyVRTDownloadFreq("
            + feedFrequency + ")";
    /**
     * Each -M loads the named Perl module before the -e argument is evaluated as the program text.
     */
    private static String[] perlCmd = { "perl", "-MFlyLoader", "-MData::Dumper", "-e", methodName };

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

        logger.info("Disabling the default Security Intelligence feed download schedule");

        List<Object> parameters = new ArrayList<>();
        parameters.add(feedFrequency);

        ProcessResponse response = null;
        try {
            response = processTaskHelper.executeWithTimeout(perlCmd, TIMEOUT, true);
            logger.debug("Update download frequency response code :\n" + response.toString());

            // A non-zero exit code ends the method normally after logging, so bootstrap continues;
            // only a thrown exception aborts it.
            if (response.getExitCode() != 0) {
                logger.error("Update downloaded frequency failed : " + response.getExitCode());
                return;
            }
            logger.info("Disabled the frequency of Security Intelligence feeds successfully.");

        } catch (Exception e) {
            logger.error("Cannot disable the default Security Intelligence feed download schedule");

            // The message carries only the key and an empty argument array; the caught exception
            // is not passed into it.
            MessageData msg = new MessageData("GENERAL.SecurityIntelligenceScheduleDisableError", new String[0]);
            ApplicationException applicationException = new ApplicationException(msg);

            throw new NGFWApplicationException(applicationException);
        }
    }

}
