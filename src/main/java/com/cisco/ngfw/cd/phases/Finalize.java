/*
 * Runs the finalize step of a configuration deployment. phaseExecute may first report success
 * early, then runs the app script with the FINALIZE argument against the context's policy DB path
 * and records the outcome. The deployment context is shared state throughout: its status message
 * collects the phase name, status and log text, its status string records SUCCESS or FAILURE, and
 * its keys mark an early status send or an applied government mode. The script result is kept in
 * cmdResult so the failure handler can quote its output. The class also provides event filtering,
 * abort handling and an HA state update for standby nodes.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.LinaHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.cd.workflow.RegistryUtil;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedLogTime;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.configdispatcher.utils.TimeUtils;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;

import org.apache.log4j.Logger;

/**
 * The class is used to implement the Finalize Phase of the Configuration Dispatcher States.
 */
public 
class Finalize extends AbstractDeploymentPhase
{
    /**
     * Exit value 254 from the finalize script; executeFinalize treats it like 0 but also marks
     * government mode in the context.
     */
    private static final int _CODE_GOVT_MODE_APPLIED = 0xFE; 
    private static Logger logger = Logger.getLogger(Finalize.class);
    /**
     * Result of the latest finalize script run, set by executeFinalize and read by
     * handleFinalizeFailure to add the script output to the log.
     */
    public LinuxSystemCommand.CommandResult cmdResult = null;
    /**
     * Exit value that counts as a plain successful finalize.
     */
    public int SUCCESS = 0;
    public int FAILURE = 1;

    /**
     * Used both as the phase name on the status message and as the script argument; the leading
     * space separates it from the path in the command string.
     */
    public static final String FINALIZE = " FINALIZE ";
    /**
     * Static, so it is shared by every instance and overwritten with the context's policy DB path
     * on each finalizeAppConfig call.
     */
    static public String configFilePath = "";

    /**
     * This method has 2 steps.
     * <br>1. First send the DEPLOYMENT_STATUS success to CCM, if needed.
     * <br>2. Second step is call the appliance Finalize actual. 
     */
    @Override
    public boolean phaseExecute()
    {
        // Runs before the script so that finalizeAppConfig can skip its progress status when a
        // success status has already gone out.
        sendSuccessDeploymentStatusBeforeFinalize();
        
        // The returned boolean is always true; the outcome is read from the context's deployment
        // status instead.
        return executeFinalize(getDeploymentContext());
    }

    /**
     * Notifies CCM of a successful deployment before Finalize runs, when off-box,
     * compliance mode is off and the deploy mode and type allow it.
     */
    protected void sendSuccessDeploymentStatusBeforeFinalize() 
    {
        DeploymentStatus deploymentStatus = deploymentContext.getDeploymentStatusMsg();
        EnumeratedDeploymentModes deploymentMode = deploymentContext.getDeploymentMode();
        EnumeratedDeploymentTypes deploymentType = deploymentContext.getDeploymentType();
        // All four conditions must hold; for example an off-box SINGLE_DEVICE_MODE deploy of type
        // BECOME_HA_PRIMARY is not reported early, since the type check fails.
        if(AppLauncher.isOffBox && canSuccessDeploymentStatusBeSentForDeployMode(deploymentMode) &&
           canSuccessDeploymentStatusBeSentForDeployType(deploymentType) &&
           !HelperUtils.isComplianceModeEnabled()) 
        {
            // Sets SUCCESS on the shared status message object, which later steps keep using for
            // phase and log updates.
            deploymentStatus.setStatus(DeploymentStatus.Status.SUCCESS);
            boolean sendStatus = DeploymentHelper.getMsgRouter().getCcmCommunicator().sendDeploymentStatus(deploymentStatus, deploymentContext);
            if(sendStatus) {
                // The marker is stored only when the send reports true, so a failed send leaves
                // the context as if nothing was sent.
                deploymentContext.put("DC_DEPLOYMENT_STATUS_SENT", 1);
            }
        }
    }

    private boolean canSuccessDeploymentStatusBeSentForDeployMode(EnumeratedDeploymentModes deploymentMode) 
    {
        // Allow-list: only these three modes pass; any other mode, including null, returns false.
        if(deploymentMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE || 
           deploymentMode == EnumeratedDeploymentModes.HA_ACTIVE || 
           deploymentMode == EnumeratedDeploymentModes.CLUSTER_MASTER) 
        {
            logger.info("Can send deploymentStatus before Finalize for deployMode=" + deploymentMode);
            return true;
        }
        else 
        {
            logger.info("Cannot send deploymentStatus before Finalize for deployMode=" + deploymentMode);
            return false;
        }
    }

    private boolean canSuccessDeploymentStatusBeSentForDeployType(EnumeratedDeploymentTypes deploymentType) 
    {
        // Deny-list: HA role changes, stand-alone changes, app sync and both rollback types are
        // excluded; any other type, including null, returns true.
        if( deploymentType == EnumeratedDeploymentTypes.BECOME_HA_PRIMARY || 
            deploymentType == EnumeratedDeploymentTypes.BECOME_HA_SECONDARY || 
            deploymentType == EnumeratedDeploymentTypes.BECOME_STAND_ALONE ||
            deploymentType == EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE || 
            deploymentType == EnumeratedDeploymentTypes.APP_SYNC_PROCESS ||
            
            deploymentType == EnumeratedDeploymentTypes.MANUAL_ROLLBACK ||
            deploymentType == EnumeratedDeploymentTypes.ROLLBACK_DEPLOYMENT) 
        {
            logger.info("Cannot send deploymentStatus before Finalize for deployType=" + deploymentType);
            return false;
        }
        else 
        {
            logger.info("Can send deploymentStatus before Finalize for deployType=" + deploymentType);
            return true;
        }
    }

    /**
     * Runs the app config Finalize and updates the deployment context-status as failed/success.
     * <br>An exit value of _CODE_GOVT_MODE_APPLIED is treated as success and recorded in the context.
     */
    private boolean executeFinalize(DeploymentContext context)
    {
        logger.info("Executing Finalize..");
        // Set before the script runs so any status sent during finalize names this phase.
        deploymentContext.getDeploymentStatusMsg().setPhase(FINALIZE);

        cmdResult = finalizeAppConfig(context);
        // Three outcomes: 0 succeeds, 254 succeeds with government mode marked, and any other exit
        // value fails.
        if(SUCCESS == cmdResult.exitValue)
        {
            handleFinalizeSuccess();
        }
        // Government mode was applied; treated as success.
        else if(_CODE_GOVT_MODE_APPLIED == cmdResult.exitValue) 
        {
            logger.debug("setting ModeChangeApplied = true");
            // Only the key's presence matters; the key and value are the same string.
            context.put("DC_GOVT_MODE_APPLIED", "DC_GOVT_MODE_APPLIED");
            handleFinalizeSuccess();
        }
        else
        {
            handleFinalizeFailure();
        }

        // Returned whether the finalize passed or failed.
        return true;
    }
    
    protected void handleFinalizeSuccess() 
    {
        logger.info("Finalize is successful...");
        // Records the outcome as the string form of SUCCESS; handleFinalizeFailure writes FAILURE
        // to the same place.
        deploymentContext.setDeploymentStatus(DeploymentStatus.Status.SUCCESS.toString());
        logger.debug( " Switch/Finalize App Config - Success; switching App config to the new config ="
                       + deploymentContext.getTransactionId());
        // Goes through updateDeploymentStatusMsg so a compliance mode status, when present, leads
        // the log.
        updateDeploymentStatusMsg("App/Sensor config Switch Successful.");
    }

    /**
     * This method adds the log to the deployment status message; when a compliance mode
     * status message exists, the log is replaced by that status followed by the given msg.
     * @param log - msg to be added to deployment status message for CCM/Admin
     */
    protected void updateDeploymentStatusMsg(String log)
    {
        DeploymentStatus deploymentStatusMsg = deploymentContext.getDeploymentStatusMsg();
        // Compliance mode status text; null or empty means the log is only appended to.
        String complianceModeStatus = StringUtils.readStatusMessage();
        
        if(complianceModeStatus != null && !complianceModeStatus.isEmpty()) {
            // Replaces the whole log: with status S and log "done", the log becomes S, a newline,
            // then "done", and earlier entries are dropped.
            deploymentStatusMsg.setLog(complianceModeStatus + "\n" + log);
        }
        else {
            deploymentStatusMsg.appendLog(log);
        }
    }

    protected void handleFinalizeFailure() 
    {
        DeploymentStatus deploymentStatusMsg = deploymentContext.getDeploymentStatusMsg();
        
        logger.error( "Catastrophic Failure: SWITCH/FINALIZE App Config - Failure;" 
                    + " System is unstable;" 
                    + " Please refer policy_deployment.log file for more details;" );
        
        // Appends to the existing log rather than replacing it; the script output from cmdResult
        // is included only when it is non-null.
        deploymentStatusMsg.setLog(deploymentStatusMsg.getLog()
                            + "\n ; Catastrophic Failure: Switch/Finalize of App/Sensor configuration Failed."
                            + " System is Unstable; Please try Re-Initiating Deployment."
                            + ((cmdResult.outputStr != null)? cmdResult.outputStr : "")                           
                            + "Please refer policy_deployment.log file for more details;");
        
        deploymentContext.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
    }

    @Override
    public void onError(String error,DeploymentContext context) {

    }

    @Override
    public void handleFtdEvent(MessageType msg) {
        DeploymentHelper.shouldIgnoreEvent(Phases.FINALIZE.toString(), msg);
    }

    /**
     * This method validates if the event passed to the current phase is supposed
     * to be used. 
     */
    @Override
    public boolean canPhaseProcessEvent(MessageType message) {
        // Only Cluster-Node-State-Event messages (name compared case-insensitively) whose node
        // state is active or standby app-sync are rejected; every other event is accepted.
        if (message.getName().equalsIgnoreCase("Cluster-Node-State-Event") &&
                (LinaHelper.getHaNodeState(message).equals(HaNodeState.HA_STATE_ACTIVE) ||
                        LinaHelper.getHaNodeState(message).equals(HaNodeState.HA_STATE_STANDBY_APPSYNC))) {
            return false;
        }
        return true;
    }

    /**
     * Signals the app layer to finalize the configuration.
     * <br>"perl-script.pl <filename> FINALIZE" will be called directly.
     */
    public LinuxSystemCommand.CommandResult finalizeAppConfig(DeploymentContext context) 
    {
        // Sends a progress status for FINALIZE unless a success status was already sent for this
        // deployment.
        if(!DeploymentHelper.isSuccessDeploymentStatusMsgSentAlready(context)) {
            DeploymentHelper.sendProgressDeploymentStatus(FINALIZE, "", context);
        }

        LinuxSystemCommand.CommandResult cmdResult = null;
        // Writes the static path, which is shared with other instances, before it is used in the
        // command.
        configFilePath = context.getPolicyDbPath();

        // Start and end marks around the script call give the finalize duration logged at trace
        // level.
        TimeUtils.getInstance().setStartLogTime(EnumeratedLogTime.SENSOR_APPLY_FINALIZE_TIME);
        // Plain concatenation with no separators added: perl path, script path, policy DB path,
        // then " FINALIZE ".
        String cmd = DeploymentHelper.getPerlPath() 
                   + DeploymentHelper.getPerlAppScriptPath()
                   + Finalize.configFilePath + FINALIZE;
        
        // The exit value of this call decides the outcome in executeFinalize.
        cmdResult = DeploymentHelper.callAppScript(cmd);
        TimeUtils.getInstance().setEndLogTime(EnumeratedLogTime.SENSOR_APPLY_FINALIZE_TIME);
        logger.trace("Deployment Time in App Config Finalize Phase: " + TimeUtils.getInstance().totalEndToEndTime(EnumeratedLogTime.SENSOR_APPLY_FINALIZE_TIME) + " milliseconds");

        logger.debug("cmdResult.exitValue = " + cmdResult.exitValue);
        
        return cmdResult;
    }
    
    /**
     * This can be overridden by subclasses.
     * @param isUnpairing - whether the current config apply is for HA un-pairing.
     */
    protected void postFinalizeOnStandby(EnumeratedDeploymentModes deploymentMode, boolean isUnpairing) 
    {
        // The default behaviour only updates the HA state; subclasses may add steps.
        updateHaState(deploymentMode, isUnpairing);
    }

    private void updateHaState(EnumeratedDeploymentModes deploymentMode, boolean isUnpairing) 
    {
        // Un-pairing returns the node to STANDALONE regardless of deployment mode.
        if (isUnpairing) {
            logger.info("Finalize successful on Standby for HA un-pairing");
            HelperUtils.updateHaState(com.cisco.ngfw.configdispatcher.store.HaState.HA_BOOTSTRAP_STATE.STANDALONE);
        }
        else {
            logger.info("Finalize successful on Standby during new node join");
            // A joining cluster slave becomes CLUSTER_PAIRED; any other mode updates the stored HA
            // state record instead.
            if(deploymentMode == EnumeratedDeploymentModes.CLUSTER_SLAVE) {
                HelperUtils.updateHaState(com.cisco.ngfw.configdispatcher.store.HaState.HA_BOOTSTRAP_STATE.CLUSTER_PAIRED);
            }
            else {
                StateStore stateStore = StateStore.getStateStoreInstance();
                // Loads, edits and saves the stored record so its other fields are kept; it is
                // marked PAIRED with the LINA FSM state set to standby.
                HaState haState = stateStore.loadHaState();
                if (haState != null) {
                    haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.PAIRED);
                    haState.setLinaFsmState(HaNodeState.HA_STATE_STANDBY);
                    stateStore.saveHaState(haState);                        
                } else {
                    // With no stored record, nothing is saved and the failure is only logged.
                    logger.error("HA STATE is null. Not able to update HA STATE");
                }
            }
        }
    }
    
    /**
     * Handles an HA deployment abort by aborting the running policy apply command.
     * 
     * @param abortMsg - AbortHaDeploymentCmd in MessageType format
     */
    @Override
    public void handleAbortHaDeploymentInPhase(MessageType abortMsg) 
    {
        try {
            logger.debug("AbortHaDeployment received in " + this.getClass().getSimpleName() + " phase.");
            // Aborts the running policy apply command held by the registry.
            RegistryUtil.getInstance().getDeploymentLinuxCmd().handleAbortPolicyApply();
        }
        catch(Exception e) {
            // Exceptions are logged and not rethrown, so an abort failure does not escape this
            // handler.
            logger.error("Error during AbortHaDeployment in " + this.getClass().getSimpleName() + " phase.", e);
        }
    }
}
