/*
 * Toggles cloud event types by running Perl one-liners that call SF::EventHandler for the
 * SSEConnector consumer, through ProcessTaskHelper with a 60-second timeout. Each command prints
 * its return value with Data::Dumper, and the first output line is matched against "$VAR1 = 1;" or
 * "$VAR1 = 0;". An enable or disable that reports a change ("1") triggers reconfigureEventHandler,
 * one that reports "0" needs nothing more, and any other outcome throws. Reconfiguring succeeds
 * only with exit code 0 and a first line of "$VAR1 = 0;".
 */
package com.cisco.ngfw.onbox.backend.services.cloudevents;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.cloudservices.EventType;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CloudEventsPerlCli implements CloudEventsCli {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    /**
     * perl with the two modules preloaded; -e makes the next argument, the command text, the
     * script to run.
     */
    private static final String[] PERL_BOILERPLATE = {"perl", "-MFlyLoader", "-MData::Dumper", "-e"};
    private static final String EVENT_CONSUMER_NAME = "SSEConnector";
    private static final String EVENT_HANDLER_CMD_PREFIX = "print Dumper SF::EventHandler::";
    private static final String RECONFIGURE_EVENT_HANDLER = EVENT_HANDLER_CMD_PREFIX + "Reconfigure()";
    /**
     * For an event type whose perlName() is P, this becomes print Dumper
     * SF::EventHandler::EnableEventTypeForConsumer("SSEConnector","P").
     */
    private static final String ENABLE_EVENT_TYPE_CMD_FORMAT = EVENT_HANDLER_CMD_PREFIX +
            "EnableEventTypeForConsumer(\"%s\",\"%s\")";
    private static final String DISABLE_EVENT_TYPE_CMD_FORMAT = EVENT_HANDLER_CMD_PREFIX +
            "DisableEventTypeForConsumer(\"%s\",\"%s\")";
    /**
     * 60 seconds in milliseconds, the limit for each Perl process.
     */
    private static final long TIMEOUT = 60 * 1000;
    /**
     * Matched exactly against the first output line, including the trailing semicolon.
     */
    private static final String VAR1_0 = "$VAR1 = 0;";
    private static final String VAR1_1 = "$VAR1 = 1;";

    @Autowired
    ProcessTaskHelper processTaskHelper;

    @Override
    public void disableEvents(final EventType eventType) throws NGFWApplicationException {
        final String commandText = String.format(DISABLE_EVENT_TYPE_CMD_FORMAT, EVENT_CONSUMER_NAME,
                eventType.perlName());

        executeConsumerEventCmd(commandText);
    }

    @Override
    public void enableEvents(final EventType eventType) throws NGFWApplicationException {
        final String commandText = String.format(ENABLE_EVENT_TYPE_CMD_FORMAT, EVENT_CONSUMER_NAME,
                eventType.perlName());

        executeConsumerEventCmd(commandText);
    }

    @Override
    public void reconfigureEventHandler() throws NGFWApplicationException {
        ProcessResponse response = executePerlCmd(RECONFIGURE_EVENT_HANDLER);
        // A null response means the process exited with code 1.
        if (response == null) {
            throw new NGFWApplicationException(new ApplicationException("VAL.cloudEventsCanNotBeToggled", new String[0]));
        }

        boolean success = false;

        if (response.getResult() != null && response.getResult().size() > 0) {
            // For Reconfigure, a printed 0 counts as success, unlike the enable and disable
            // commands, where 0 means nothing changed.
            success = VAR1_0.equals(response.getResult().get(0));
        }

        if (response.getExitCode() == 0 && success) {
            LOGGER.info("Event Handler configured successfully");
        } else {
            LOGGER.error("Event Handler configuration failed with exit code: {}", response.getExitCode());
            throw new NGFWApplicationException(new ApplicationException("VAL.cloudEventsCanNotBeToggled", new String[0]));
        }
    }

    private void executeConsumerEventCmd(final String cmdString) throws NGFWApplicationException {
        ProcessResponse response = executePerlCmd(cmdString);

        if (response == null) {
            throw new NGFWApplicationException(new ApplicationException("VAL.cloudEventsCanNotBeToggled", new String[0]));
        }

        boolean changed = false;
        boolean notChanged = false;

        // With no output both flags stay false, so even exit code 0 falls through to the error
        // branch.
        if (response.getResult() != null && response.getResult().size() > 0) {
            changed = VAR1_1.equals(response.getResult().get(0));
            notChanged = VAR1_0.equals(response.getResult().get(0));
        }

        if (response.getExitCode() == 0 && changed) {
            LOGGER.info("Updated event type for the consumer, reconfiguring EventHandler ");

            // Only a reported change leads to a reconfigure, and a failed reconfigure propagates
            // its exception from here.
            reconfigureEventHandler();
        } else if (response.getExitCode() == 0 && notChanged){
            LOGGER.info("No change required in Event Handler configuration");
        } else {
            LOGGER.error("The perl command {} exited with error: ", cmdString);
            // Every output line is logged to help diagnose the failed command.
            if (response.getResult() != null) {
                response.getResult().forEach(LOGGER::error);
            }

            throw new NGFWApplicationException(
                new ApplicationException("VAL.cloudEventsCanNotBeToggled", new String[0]));
        }
    }

    private ProcessResponse executePerlCmd(final String cmdString) {
        // ArrayUtils.add returns a new array whose runtime component type is String, so the cast
        // holds and PERL_BOILERPLATE stays unchanged.
        final String[] cmd = (String[]) ArrayUtils.add(PERL_BOILERPLATE, cmdString);
        final ProcessResponse response = processTaskHelper.executeWithTimeout(cmd, TIMEOUT, true);

        // only exit code 1 is treated as a failed execution
        if (response.getExitCode() != 1) {
            LOGGER.info("The perl command {} execution was successful with code: {}", cmdString,
                    response.getExitCode());

            return response;
        }

        LOGGER.error("The perl command {} execution failed with code: {}", cmdString,
                response.getExitCode());

        // Callers turn this null into NGFWApplicationException.
        return null;
    }
}
