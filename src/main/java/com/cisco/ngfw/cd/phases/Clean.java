/*
 * Finishes a deployment by settling the final status in the deployment context and then, for a
 * successful single-device deployment that applied a government-mode change, asking the system to
 * reboot. phaseExecute runs these two steps in that order because the reboot check reads the
 * status the first step writes. postProcess detaches the phase from the event processor and clears
 * the context. canPhaseProcessEvent filters out HA active and standby-appsync cluster node events.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.events.FTDEventProcessor;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.LinaHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;

import org.apache.log4j.Logger;

public class Clean extends AbstractDeploymentPhase {

    private static Logger logger = Logger.getLogger(Clean.class);

    @Override
    public boolean phaseExecute() {

    	logger.info("Executing Clean..");

    	createAndSendDeploymentStatus();

    	reloadIfGovtModeApplied();

        return true;
    }

    /**
     * Reboots only when all three conditions hold: single-device mode, any non-null
     * DC_GOVT_MODE_APPLIED value, and a status equal to SUCCESS ignoring case. For example, an HA
     * mode or a FAILURE status skips the reboot.
     */
    private void reloadIfGovtModeApplied() {


    	String delay="10";
    	final String _REBOOT_COMMAND ="/usr/bin/perl -MFlyLoader -e 'SF::System::Privileged::RebootSystem({delay => 10});'";

    	Object govModeApplied = deploymentContext.get("DC_GOVT_MODE_APPLIED");
    	EnumeratedDeploymentModes dMode = deploymentContext.getDeploymentMode();
    	String deployStatus = deploymentContext.getDeploymentStatus();

    	logger.info(String.format("Is govt-mode change applied=%s for deployMode=%s with deployStatus=%s",
    			govModeApplied != null ? "true" : "false", dMode, deployStatus));


    	if (dMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE &&
    			govModeApplied != null && DeploymentStatus.Status.SUCCESS.toString().equalsIgnoreCase(deployStatus) )
    	{
    		try
    		{

    	        logger.debug("Before rebooting device");
    	        logger.debug("Let the current workflow finish its execution. " +
    	                        "Rebooting the device after " + delay + "sec");

    	        // The system command prefix is put in front of the command. A non-zero exit value
    	        // is logged but not raised, and any Throwable is caught so the phase still
    	        // completes.
    	        LinuxSystemCommand perlCall = new LinuxSystemCommand();
    	        LinuxSystemCommand.CommandResult commandResult =
    	                perlCall
    	                        .systemCmdWithOutput(HelperUtils.getSystemCommandPrefix() + (_REBOOT_COMMAND));

    	        if (commandResult.exitValue == 0) {
    	            logger.debug(" Rebooting device successful - " + commandResult.outputStr);
    	        } else {
    	            logger.debug(" Rebooting device failed - " + commandResult.outputStr);
    	        }

    		}
    		catch (Throwable t)
    		{
    			logger.error("Error while rebooting device", t);
    		}
    	}

    }

    /**
     * A ROLLBACK_INITIATED entry forces FAILURE first. After that, any status other than FAILURE
     * or INPROGRESS is rewritten to SUCCESS, while INPROGRESS is kept and only logged.
     */
    protected void createAndSendDeploymentStatus() {
        if (deploymentContext.get("ROLLBACK_INITIATED") != null) {
            deploymentContext.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
        }
        if (!deploymentContext.getDeploymentStatus().equalsIgnoreCase(DeploymentStatus.Status.FAILURE.toString())) {
            if (deploymentContext.getDeploymentStatus().equalsIgnoreCase(DeploymentStatus.Status.INPROGRESS.toString())) {
                logger.info("Deployment was in progress when ngfwManager was restarted, initiating rollback");
            } else {
                deploymentContext.setDeploymentStatus("SUCCESS");
            }
        }

    }

    @Override
    public void onError(String error, DeploymentContext context) {

    }

    /**
     * Unregisters and clears executed phases before the context is set to null, because
     * removeAllExecutedPhases is reached through getDeploymentContext.
     */
    @Override
    public void postProcess() {

    	FTDEventProcessor.getInstance().unregister(this);
        getDeploymentContext().removeAllExecutedPhases();
        setDeploymentContext(null);
    }

    /**
     * Passes the event to DeploymentHelper tagged with the CLEAN phase name and takes no other
     * action on it.
     */
    @Override
    public void handleFtdEvent(MessageType msg) {
        DeploymentHelper.shouldIgnoreEvent(Phases.CLEAN.toString(), msg);
    }

    /**
     * Returns false only for a Cluster-Node-State-Event, with the name matched ignoring case,
     * whose HA state is ACTIVE or STANDBY_APPSYNC. Every other message may be processed.
     */
    @Override
    public boolean canPhaseProcessEvent(MessageType message) {

        if ((message.getName()).equalsIgnoreCase("Cluster-Node-State-Event")
                && (LinaHelper.getHaNodeState(message).equals(HaNodeState.HA_STATE_ACTIVE) || LinaHelper.getHaNodeState(
                        message).equals(HaNodeState.HA_STATE_STANDBY_APPSYNC)))
            return false;
        return true;
    }
}
