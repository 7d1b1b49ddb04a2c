/*
 * Rolls a cluster unit back after a master switch. LINA is reloaded from its startup
 * configuration, then the app configuration is rolled back and a GOTO_COLD_STATE trigger is queued
 * for the state machine. The no-argument doIt and doLinaRollback both start the LINA step, and the
 * two-argument doIt runs the app step.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action2;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

public class ClusterSwitchMasterCaseToDoRollbackActions extends CommunicatorAwareAction implements
        Action, Action2<String, DeploymentStatus> {

    private static final Logger logger =
            Logger.getLogger(ClusterSwitchMasterCaseToDoRollbackActions.class);
    /**
     * This is the exit value counted as a successful app rollback; the constructor sets it to 0
     * and nothing in this class changes it.
     */
    private int success;

    public ClusterSwitchMasterCaseToDoRollbackActions(LinaCommunicatorInterface lc,
            CcmCommunicatorInterface ccmC,
            AppCommunicatorInterface appCommunicator, BlockingDeque<ResponseTrigger> fsmQ) {
        super(lc, ccmC, appCommunicator, fsmQ);
        success = 0;
    }

    @Override
    public void doIt() {
        logger.info("Reverting back Lina configs to its last known good configuration.");
        getLinaCommunicator().loadLinaStartupConfig();
    }

    public void doLinaRollback() {
        logger.info("Reverting back Lina configs to its last known good configuration.");
        getLinaCommunicator().loadLinaStartupConfig();
    }

    /**
     * A statusCode of 1 is logged as Success and any other value as Failure; the code only affects
     * the log.
     */
    public void doAppConfigRollbackAfterLinaConfigRollback(int statusCode) {

        String status = statusCode == 1 ? "Success" : "Failure";
        logger.info("Lina Config Rollback Status:" + status);
        logger.info("Initiating Sensor/App config rollback on this device");
        LinuxSystemCommand.CommandResult cmdResult = null;
        cmdResult = getAppCommunicator().rollbackAppConfig();
        // Only exit value 0 counts as success here; a failed rollback is only logged and does not
        // stop the GOTO_COLD_STATE trigger below.
        if (cmdResult.exitValue == success) {
            logger.debug("Roll Back App Config in StandBy/Slave unit - Success;");
        } else {
            logger.error(
                    "Roll Back App Config in StandBy/Slave unit - Failed. "
                            + "System is Unstable." + "Please refer policy_deployment.log file "
                            + "for more details;");
        }
        logger.debug("Inserting GOTO_COLD_STATE Trigger to understand the change in device state");
        insertResponseTriggerIntoQ(new ResponseTrigger(
                FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_COLD_STATE)));

    }

    @Override
    public void doIt(String status, DeploymentStatus dStatus) {
        // Both arguments are ignored, and the fixed code 2 is not 1, so the LINA rollback is
        // always logged as Failure on this path.
        int statusCode = 2;
        doAppConfigRollbackAfterLinaConfigRollback(statusCode);
    }
}
