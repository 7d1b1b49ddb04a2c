/*
 * Finalizes the app configuration during HA bootstrap and, for HA primary or secondary bootstrap,
 * can then enable rsync-based policy replication. phaseExecute runs the finalize script through
 * this class's own executeFinalize, which has neither the early status send nor the government
 * mode exit code of the parent. It calls enableRsync only after exit value 0. The final deployment
 * status is set from both steps, so a failed rsync turns a successful finalize into FAILURE. Event
 * filtering adds two rejected event names to the parent's rules.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.external.utils.RsyncUtil;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;

import org.apache.log4j.Logger;

/**
 * Finalize Phase used during HA bootstrap; also enables rsync based policy
 * replication when configured.
 */
public 
class FinalizeHABootStrap extends Finalize
{
    private static Logger logger = Logger.getLogger(FinalizeHABootStrap.class);

    /**
     * These fields hide the ones in Finalize; code in this class uses these copies, while methods
     * inherited from Finalize keep using their own.
     */
    public static final String FINALIZE = " FINALIZE ";
    public static final String FINALIZE_HA_BOOTSTRAP = "FINALIZE_HA_BOOTSTRAP";
    public static String configFilePath = "";
    public LinuxSystemCommand.CommandResult cmdResult = null;
    public int SUCCESS = 0;
    public int FAILURE = 1;

    @Override
    public boolean phaseExecute()
    {
        logger.info("Executing FinalizeHABootStrap..");
        boolean success = true;
        DeploymentContext context = getDeploymentContext();
        cmdResult = executeFinalize(context);
        logger.debug("cmdResult.exitValue = " + cmdResult.exitValue);
        // Only exit value 0 leads on to rsync; any other value, including 254, fails the phase.
        if(SUCCESS == cmdResult.exitValue) {
            success = enableRsync(context);
        } 
        else {
            success = false;
        }
        if(success) {
            logger.info(" FinalizeHABootStrap is successful...");
            // Overrides the status set by handleFinalizeSuccess or handleFinalizeFailure with the
            // combined result.
            context.setDeploymentStatus(DeploymentStatus.Status.SUCCESS.toString());
        } else {
            logger.error(" FinalizeHABootStrap is unsuccessful...");
            context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
        }
        return success;
    }

    public boolean enableRsync(DeploymentContext context) {
        EnumeratedDeploymentTypes deploymentType = context.getDeploymentType();
        logger.debug("Rsync based File Transfer Enabled:" + NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync", "false"));
        // The property must equal the exact string true (default false) and the type must be
        // BECOME_HA_PRIMARY or BECOME_HA_SECONDARY; otherwise the method returns true without
        // touching rsync.
        if(NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync", "false").equals("true")
                && ((EnumeratedDeploymentTypes.BECOME_HA_PRIMARY == deploymentType) 
                        || (EnumeratedDeploymentTypes.BECOME_HA_SECONDARY == deploymentType))) {
            int status = RsyncUtil.checkAndInitRSynch();
            if(status != SUCCESS) {
                logger.error("Rsync cannot be enabled, it must be fixed before subsequent deploys to this HA pair");
                // Replaces the script result with a FAILURE result carrying the rsync message.
                cmdResult = new LinuxSystemCommand().new CommandResult(FAILURE, " Rsync Service cannot be enabled. ");
                return false; 
            } else {
                logger.info("Rsync Enabled Successfully");
            }
        }
        return true;
    }

    /**
     * Runs the app config Finalize during bootstrap and updates the deployment
     * status message as failed/success.
     */
    private LinuxSystemCommand.CommandResult executeFinalize(DeploymentContext context)
    {
        logger.info("Executing Finalize during Bootstrap..");

        cmdResult = finalizeAppConfig(context);
        if(SUCCESS == cmdResult.exitValue)
        {
            handleFinalizeSuccess();
        }
        else
        {
            handleFinalizeFailure();
        }

        return cmdResult;
    }

    @Override
    public boolean canPhaseProcessEvent(MessageType message) {
        // These two events are rejected here; all others fall through to the parent's node-state
        // check.
        if("Cluster-App-Conf-Apply-Request".equals(message.getName())) {
            return false;
        }
        if("Start-Config-Sequence".equals(message.getName())) {
            return false;
        }
        return super.canPhaseProcessEvent(message);
    }

}
