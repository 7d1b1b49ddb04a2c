/*
 * Saves the running configuration during bootstrap by sending one configured command through the
 * config dispatcher and logging any failure. Timeouts and non-success statuses are only logged, so
 * bootstrap carries on without an exception.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class WriteLinaConfig extends EntityBootstrap
{
    private static Logger logger = LoggerFactory.getLogger(WriteLinaConfig.class);

    @Autowired
    private ConfigDispatcherCommunicator configDispatcherCommunicator;

    /**
     * Command text sent as the only CLI line of the request.
     */
    @Value("${lina.write.mem}")
    private String linaWriteMem;

    /**
     * The clear-configure timeout property is reused as this command's timeout.
     */
    @Value("${lina.clearConfigure.timeout}")
    private long clearConfigureTimeout;

    public void writeLinaConfigToMemory()
    {
        logger.info("writing lina config to memory");
        List<String> cliLines = new ArrayList<>(1);
        cliLines.add(linaWriteMem);
        List<LinaCommandResponse> linaCommandResponse = null;
        try
        {
            // On a timeout the response list stays null, which the check below relies on.
            linaCommandResponse = configDispatcherCommunicator.runLinaCommand(ConfigDispatcherCommunicator.LinaCommandType.SHOW,
                ConfigDispatcherCommunicator.LinaCommandAction.MERGE, ConfigDispatcherCommunicator.LinaCommandErrorAction.STOP,
                cliLines, clearConfigureTimeout);
        }
        catch(TimeoutException e)
        {
            logger.error("timeout when trying to save: {}", e.getMessage());
        }
        // A null list (timeout) or an empty one skips the status check; only the first response is
        // read because only one line was sent.
        if (linaCommandResponse != null && !linaCommandResponse.isEmpty())
        {
            LinaCommandResponse response = linaCommandResponse.get(0);
            if (response.getStatus() != LinaCommandResponse.LinaCommandStatus.SUCCESS)
            {
                logger.error("could not save lina config {}",response.getResponse());
            }
        }
        logger.info("done writing lina config to memory");
    }

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException
    {
        // deltaBootstrap is ignored, so full and delta bootstraps both save the config.
        writeLinaConfigToMemory();
    }
}
