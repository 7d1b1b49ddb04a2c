/*
 * Runs the four HA actions (suspend, resume, trigger failover, reset) on the device by sending CLI
 * through the config dispatcher. Each public method calls executeActionOnLina, which compares the
 * stored last-deployed checksum with the device's current one and then runs the generated
 * commands. If the two checksums matched beforehand, it saves the device's new checksum
 * afterwards, so they still match. generateLinaCli chooses the command text from the action and,
 * for failover, from the node state.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse;
import com.cisco.ngfw.onbox.utils.cd.ConfigDispatcherCommunicatorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HAActionRepository {
    @Autowired
    protected ConfigDispatcherCommunicator cd;

    @Autowired
    protected DeploymentRepository deploymentRepository;

    private static Logger logger = LoggerFactory.getLogger(HAActionRepository.class);

    /**
     * The same timeout is passed both to the CLI run and to each checksum read.
     */
    private static final Long TIME_OUT = 20000L;

    public static final String SUSPEND = "suspend";
    public static final String RESUME = "resume";
    public static final String TRIGGER_FAILOVER = "triggerFailover";
    public static final String RESET = "reset";

    public void suspendHA(HAStatus haStatus) {
        executeActionOnLina(SUSPEND, haStatus);
    }

    public void resumeHA(HAStatus haStatus) {
        executeActionOnLina(RESUME, haStatus);
    }

    public void triggerFailoverHA(HAStatus haStatus) {
        executeActionOnLina(TRIGGER_FAILOVER, haStatus);
    }

    public void resetHA(HAStatus haStatus) {
        executeActionOnLina(RESET, haStatus);
    }


    /**
     * The comparison uses the checksum read before the command runs. If that read fails,
     * getLinaChecksum throws DeploymentException here, so no command is sent.
     */
    private void executeActionOnLina(String action, HAStatus currentHAStatus) {

        boolean updateChecksum = false;

        // Get the checksum deployed last time
        if(null != deploymentRepository.getDeploymentInfo()) {
            String lastDeploymentChecksum =
                    deploymentRepository.getDeploymentInfo().getLastDeployedConfigChecksum();
            String currentLinaChecksum = getLinaChecksum();
            if (StringUtils.equals(lastDeploymentChecksum, currentLinaChecksum)) {
                updateChecksum = true;
            }
        }

        executeLinaCommand(action, currentHAStatus);

        // The stored checksum is refreshed from a second device read only if it matched before.
        // After a mismatch, or when no deployment info exists, it is left unchanged.
        if(updateChecksum) {
            updateLastDeploymentChecksum();
        }

        logger.info(String.format("Successfully executed the action %s HA on lina", action));
    }

    /**
     * generateLinaCli is called outside the try, so its IllegalStateException for an unknown
     * action reaches the caller as is. Only a timeout or IllegalStateException from runLinaCommand
     * is turned into an ApplicationException.
     */
    private void executeLinaCommand(String action, HAStatus haStatus) {
        // Generate CLI
        List<String> linaCommands = generateLinaCli(action, haStatus);
        // Execute lina command
        try {
            // The commands are sent as one batch with MERGE, continuing on error; the responses
            // are only logged at debug level.
            List<LinaCommandResponse> responseList = cd.runLinaCommand(ConfigDispatcherCommunicator.LinaCommandType.SHOW,
                    ConfigDispatcherCommunicator.LinaCommandAction.MERGE, ConfigDispatcherCommunicator.LinaCommandErrorAction.CONTINUE, linaCommands, TIME_OUT);

            logger.debug(Arrays.toString(responseList.toArray()));
        } catch (TimeoutException e){
            logger.error("Error while executing failover command, runLinaCommand timed out");
            throw new ApplicationException("GENERAL.cliCommandExecutionTimeOut");
        } catch (IllegalStateException ie) {
            logger.error("Error while executing failover command. Continuing...");
            throw new ApplicationException("GENERAL.cliCommandExecutionFailed");
        }
    }

    /**
     * Builds the action's command followed by write memory. For example, SUSPEND gives [no
     * failover, write memory], and TRIGGER_FAILOVER on the active node gives [no failover active,
     * write memory].
     */
    @SuppressWarnings("squid:S1192") // Suppress 'Duplicated string' error. String is not used for the same purpose
    List<String> generateLinaCli (String action, HAStatus haStatus) {
        List<String> cliCommands = new ArrayList<>();

        String command = null;
        switch(action)
        {
            case SUSPEND:
                command = "no failover";
                break;
            case RESUME:
                command = "failover";
                break;
            case TRIGGER_FAILOVER:
                // The failover command depends on the node: the active node gets "no failover
                // active" and the standby node gets "failover active". For any other node state,
                // command stays null.
                if(haStatus.getNodeState() == HANodeState.HA_ACTIVE_NODE) {
                    command = "no failover active";
                } else if(haStatus.getNodeState() == HANodeState.HA_STANDBY_NODE) {
                    command = "failover active";
                }
                break;
            case RESET:
                command = "failover reset";
                break;
            default:
                logger.error("Unknown string action sent to generate lina command.");
                // Any unrecognised action string throws before the list is filled.
                throw new IllegalStateException();
        }

        cliCommands.add(command);
        cliCommands.add("write memory");
        return cliCommands;
    }

    /**
     * Both a timeout and a null reply end in DeploymentException, so callers get either a checksum
     * or an exception, never null.
     */
    private String getLinaChecksum() {
        String checksumFromConfigDispatcher = null;
        try {
            checksumFromConfigDispatcher = ConfigDispatcherCommunicatorUtil
                    .getConfigChecksumFromLina(cd, null, TIME_OUT.longValue());
        } catch (TimeoutException e) {
            logger.error("Failed to get config checksum from config-dispatcher", e);
        }
        if (checksumFromConfigDispatcher == null) {
            logger.error("Failed to get config checksum from config-dispatcher, timeout is {}",
                    TIME_OUT);
            throw new DeploymentException(
                    "DEPLOY.checksumTimeoutError");
        }
        return checksumFromConfigDispatcher;
    }

    /**
     * Reads the device checksum again, after the command, and saves it into the deployment info.
     */
    private void updateLastDeploymentChecksum() {
        String currentLinaChecksum = getLinaChecksum();
        DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
        deploymentInfo.setLastDeployedConfigChecksum(currentLinaChecksum);
        deploymentRepository.updateDeploymentInfo(deploymentInfo);
    }
}
