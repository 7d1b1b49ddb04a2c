/*
 * Bootstrap step that sends one show version command to LINA through the config dispatcher and
 * fails the bootstrap unless the first response reports success. The dispatcher is given a timeout
 * and a retry count and makes the attempts itself. A timeout, or a missing or failed response,
 * becomes an ApplicationException with the general unknown-error key.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Waits until LINA answers a show command through the config dispatcher, so that the bootstrap
 * steps that talk to LINA run only once it is ready.
 */
public class LinaReadyBootstrap extends EntityBootstrap {

    private static Logger logger = LoggerFactory.getLogger(LinaReadyBootstrap.class);
    /**
     * Shared one-element list, so subclasses can send the same command.
     */
    protected final static List<String> SHOW_VERSION_CMD = Collections.singletonList("show version");
    private static final long TIME_OUT = 30000L;
    private static final int RETRY_COUNT = 20;

    @Autowired
    private ConfigDispatcherCommunicator configDispatcherCommunicator;

    /**
     * deltaBootstrap is not read, so the same readiness check runs on every bootstrap.
     */
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        logger.info("Waiting for lina to be ready");
        List<LinaCommandResponse> linaCommandResponse;
        try {
            linaCommandResponse = configDispatcherCommunicator.runLinaCommand(
                    ConfigDispatcherCommunicator.LinaCommandType.SHOW, ConfigDispatcherCommunicator.LinaCommandAction.MERGE,
                    ConfigDispatcherCommunicator.LinaCommandErrorAction.CONTINUE, SHOW_VERSION_CMD, TIME_OUT, RETRY_COUNT);
        } catch (TimeoutException e) {
            logger.error("Timed out while waiting for lina to be ready", e);
            throw new ApplicationException("GENERAL.unknownError");
        }
        // Only the first response is checked, and a null or empty list counts as not ready.
        if (linaCommandResponse == null || linaCommandResponse.isEmpty()
                || linaCommandResponse.get(0).getStatus() != LinaCommandResponse.LinaCommandStatus.SUCCESS) {
            logger.error("lina is not ready: {}", linaCommandResponse);
            throw new ApplicationException("GENERAL.unknownError");
        }
        logger.info("lina is ready");
    }
}
