/*
 * Runs the step after a deployment's config is applied: it saves the running Lina config as the
 * startup config, then handles the write-memory callback by finalizing the app config and queuing
 * the next state-machine trigger. The DeploymentStatus stored by doIt(DeploymentStatus) is state
 * shared by the later callbacks. Outside HA setup, switchAppConfig, handleWrMemFailure and
 * insertTriggerWithHashMapStringWrapper append to it or wrap it, so that doIt must run first.
 * During HA setup both callbacks take the standby path instead, which finalizes the app config,
 * records flags in ClusteringDeploymentGlobalVars and updates the HA state. Outcomes reach the
 * state machine as ResponseTriggers put on the tail of the shared deque.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.triggers.StringPair;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.util.HashMap;
import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

public class SwitchStateActions extends CommunicatorAwareAction implements Action1<DeploymentStatus>, Action {

    private static final Logger logger = Logger.getLogger(SwitchStateActions.class);
    /**
     * The exit value that finalizeAppConfig must return for the switch to count as a success: 0
     * leads to SUCCESS handling, and any other value, for example 1, leads to the
     * catastrophic-failure branch.
     */
    private int appSwitchStatus = 0;
    private static final String WRITE_MEM_SUCCESS = "Lina write mem operation successful";
    /**
     * Status of the deployment in progress, set by doIt(DeploymentStatus) and set to null by
     * doIt(). The non-HA branches of switchAppConfig and handleWrMemFailure and
     * insertTriggerWithHashMapStringWrapper read it.
     */
    private DeploymentStatus deploymentStatus;
    /**
     * Holds the last trigger built by a callback; each branch assigns it just before it is queued.
     */
    private ResponseTrigger trigger = null;


    public SwitchStateActions(
            LinaCommunicatorInterface linaCommunicator,
            CcmCommunicatorInterface  ccmCommunicator,
            AppCommunicatorInterface  appCommunicator,
            BlockingDeque<ResponseTrigger> deque) {

        super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
    }

    /**
     * Saves the Lina config as startup config for the given deployment.
     */
    @Override
    public void doIt(DeploymentStatus linaConfigApplicationDeploymentStaus) {
        // Stored before the save is requested, so the later success or failure callback can append
        // its Lina output and log to this same object.
        deploymentStatus = linaConfigApplicationDeploymentStaus;
        this.getLinaCommunicator().saveLinaConfigAsStartupConfig();
        logger.trace(" switching Lina config to the new config =" + deploymentStatus.getTransactionId());
    }

    public void doIt()
    {
        this.getLinaCommunicator().saveLinaConfigAsStartupConfig();
        // Drops the status kept from an earlier doIt(DeploymentStatus); after this only the
        // HA-setup branches of the callbacks have no need for a stored status.
        deploymentStatus = null;
    }

    /**
     * Action that fires when Lina config switch is success.
     */

    public void switchAppConfig(String writeMemLog) {

        // Called when Lina write memory succeeds. Outside HA setup it records the write-mem
        // output, may report to CCM, finalizes the app config and queues exactly one trigger
        // chosen by the result and the deployment mode.
        logger.debug("Switch Lina to new Config - Success");

        // During HA setup nothing is appended, nothing is sent to CCM and no trigger is queued
        // here; the standby finalize runs and the cluster end sequence goes to the master.
        if (DeploymentInfo.getDeploymentInfo().isHaSetupInProgress()){
            doAppSwitchOnStandBy();
        } else {

            // Appends rather than replaces, so earlier Lina output and log lines stay in the
            // status.
            deploymentStatus.setLinaOutput(deploymentStatus.getLinaOutput() + "\n" + writeMemLog);
            deploymentStatus.setLog(deploymentStatus.getLog() + "\n" + WRITE_MEM_SUCCESS);

            DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
            // In the condition below && binds tighter than ||, so either the mode-and-not-HA-setup
            // pair or a pending slave-transition status satisfies the first group. The off-box and
            // deployment-type checks apply to both cases, and valueOf throws if the type string is
            // null or is not a constant name.
            ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars =
                    ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();

            /**
             * Send the deployment status to CCM for single device, HA active and cluster master deployments
             * that are not in HA setup (or when a slave transition status is pending), only when off-box and
             * not for HA pairing or break deployment types.
             */
            if ((
                        (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
                        || deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE
                        || deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_MASTER
                        )
                        && !deploymentInfo.isHaSetupInProgress()
                        || (clusteringDeploymentGlobalVars.getDeploymentStatusForSlaveTransition() != null)
                        )
                     && AppLauncher.isOffBox
                     && EnumeratedDeploymentTypes.valueOf(deploymentInfo.getDeploymentType()) != EnumeratedDeploymentTypes.BECOME_HA_PRIMARY
                     && EnumeratedDeploymentTypes.valueOf(deploymentInfo.getDeploymentType()) != EnumeratedDeploymentTypes.BECOME_HA_SECONDARY
                     && EnumeratedDeploymentTypes.valueOf(deploymentInfo.getDeploymentType()) != EnumeratedDeploymentTypes.BECOME_STAND_ALONE
                     && EnumeratedDeploymentTypes.valueOf(deploymentInfo.getDeploymentType()) != EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE     ) {

                // When compliance mode is enabled the status is not sent here and only a debug
                // line is written.
                if(!HelperUtils.isComplianceModeEnabled()) {
                    this.getCcmCommunicator().sendDeploymentStatus(deploymentStatus);
                } else
                  logger.debug("Compliance mode is changed. Sending deployment status in CleanState");
            }

            // Switch/Finalize App Config
            LinuxSystemCommand.CommandResult cmdResult = this.getAppCommunicator().finalizeAppConfig();
            // Success marks the status SUCCESS before the trigger is chosen, so every success
            // trigger carries a SUCCESS status.
            if (cmdResult.exitValue == appSwitchStatus) {
                deploymentStatus.setStatus(DeploymentStatus.Status.SUCCESS);

                // Single device goes straight to SWITCH_APP_SUCCESS with the status object. Other
                // modes pick their trigger from the peer-communication result and the deployment
                // type.
                if(DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
                    logger.debug(" Switch/Finalize App Config - Success; switching App config to the new config ="
                            + deploymentStatus.getTransactionId());
                    // A non-empty compliance message replaces the whole log. If it returns "X",
                    // the log becomes "X\n App/Sensor config Switch Successful." and the write-mem
                    // line appended earlier is dropped. A null or empty message keeps the old log
                    // and appends to it.
                    String complianceModeStatus = StringUtils.readStatusMessage();
                    if(complianceModeStatus != null && !complianceModeStatus.isEmpty()) {
                        deploymentStatus.setLog(complianceModeStatus + "\n App/Sensor config Switch Successful.");
                    } else
                        deploymentStatus.setLog(deploymentStatus.getLog() + "\n" + " App/Sensor config Switch Successful.");
                    trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SWITCH_APP_SUCCESS),
                            DeploymentStatus.class, deploymentStatus);

                } else {

                    // Cluster Project Related Task Trigger insertion
                    logger.debug(" Switch/Finalize in Active/Master Node's App Config - Success; switching Active Node's App config to the new config ="
                            + deploymentStatus.getTransactionId());

                    deploymentStatus.setLog(deploymentStatus.getLog()
                                            + "\n"
                                            + "  App/Sensor config Switch Successful in Active/Master Node;");

                    String deploymentType = DeploymentInfo.getDeploymentInfo().getDeploymentType();

                    // Stand-alone, forced stand-alone and swap-active types go to GOTO_CLEAN_STATE
                    // whether or not the peer was reached. Other types, and a null type, get
                    // CLUSTER_APP_CONFIG_FINALIZE_TRIGGER when the peer was reached and
                    // CLUSTER_DEPLOYMENT_END_NOTIFICATION when it was not.
                    if(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().checkIfCommunicationToPeerIsSuccess()){
                        if((deploymentType != null) && (EnumeratedDeploymentTypes.valueOf(deploymentType) == EnumeratedDeploymentTypes.BECOME_STAND_ALONE
                            || EnumeratedDeploymentTypes.valueOf(deploymentType) == EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE
                            || EnumeratedDeploymentTypes.valueOf(deploymentType) == EnumeratedDeploymentTypes.SWAP_ACTIVE)) {
                            trigger = new ResponseTrigger(FsmTriggerSingletonFactory.
                                    getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE), DeploymentStatus.class, deploymentStatus);
                        } else {
                            // The cluster triggers carry a map copy of the status wrapped in
                            // HashMapStringWrapper, not the DeploymentStatus object itself.
                            trigger = insertTriggerWithHashMapStringWrapper(EnumeratedTrigger.CLUSTER_APP_CONFIG_FINALIZE_TRIGGER);
                        }
                    }
                    else {
                        // Handling Failures due to communication failure b/w NODES
                        if( (deploymentType != null) && (EnumeratedDeploymentTypes.valueOf(deploymentType) == EnumeratedDeploymentTypes.BECOME_STAND_ALONE
                            || EnumeratedDeploymentTypes.valueOf(deploymentType) == EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE
                            || EnumeratedDeploymentTypes.valueOf(deploymentType) == EnumeratedDeploymentTypes.SWAP_ACTIVE) ) {

                            trigger = new ResponseTrigger(FsmTriggerSingletonFactory.
                                    getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE), DeploymentStatus.class, deploymentStatus);

                        } else {
                            trigger = insertTriggerWithHashMapStringWrapper(EnumeratedTrigger.CLUSTER_DEPLOYMENT_END_NOTIFICATION);
                        }
                    }
                }
                // A single enqueue point for all success branches; the trigger goes to the tail,
                // behind any triggers already waiting.
                insertResponseTriggerIntoQ(trigger);
                                                  // Below condition falls under Catastrophic failure with failed APP CLI command return with failure
            } else {
                // Finalize returned a non-zero exit value: the log gets the failure text and the
                // command output, with an empty string used when outputStr is null, and the status
                // becomes FAILURE.
                logger.error("Catastrophic Failure: SWITCH/FINALIZE App Config - Failure; System is unstable; "
                        + "Please refer action_queue.log file for more details;");

                deploymentStatus.setLog(deploymentStatus.getLog()
                        + "\n"
                        + " ; Catastrophic Failure: Switch/Finalize of App/Sensor configuration Failed. "
                        + "System is Unstable; Please try Re-Initiating Deployment."
                        + ((cmdResult.outputStr !=null )?cmdResult.outputStr: "")
                        + "Please refer action_queue.log file for more details;");
                deploymentStatus.setStatus(DeploymentStatus.Status.FAILURE);

               // Single Device Catastrophic App Config Finalize failure
                if(DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
                    trigger = new ResponseTrigger(FsmTriggerSingletonFactory.
                   getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE), DeploymentStatus.class, deploymentStatus);
                } else {
                   // Cluster deployment Finalize App config on Active Node response Catastrophic App failure
                   trigger = insertTriggerWithHashMapStringWrapper(EnumeratedTrigger.CLUSTER_DEPLOYMENT_END_NOTIFICATION);
                }
                insertResponseTriggerIntoQ(trigger);
            }
        }

    }

    /**
     * Finalizes the app config as a joining node, not for un-pairing, and then sends the cluster
     * end-config sequence to the master address whatever the finalize result was.
     */
    public void doAppSwitchOnStandBy() {
        appSwitchOnStandby(false);
        this.getLinaCommunicator().sendClusterEndConfigSequence(null, HelperUtils.getMastersAddress());
    }

    /**
     * Un-pairing variant: after the finalize it always queues GOTO_CLEAN_STATE with an empty
     * status, even when the finalize failed; the outcome is only in the flags.
     */
    public void doAppSwitchOnStandByForUnpairingHAProcess() {
        appSwitchOnStandby(true);
        insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.
                getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE), DeploymentStatus.class, HelperUtils.getEmptyDeploymentStatus()));
    }


    /**
     * Reports its result only through ClusteringDeploymentGlobalVars flags and the stored HA
     * state, never through the trigger queue. forUnpairing true moves the HA bootstrap state to
     * STANDALONE; false records a join, using CLUSTER_PAIRED for a cluster slave and PAIRED with
     * standby Lina state otherwise.
     */
    public void appSwitchOnStandby(boolean forUnpairing) {

        LinuxSystemCommand.CommandResult cmdResult = this.getAppCommunicator().finalizeAppConfig();
        if (cmdResult.exitValue == appSwitchStatus) {
            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setFinalizeSuccess(true);
            if (forUnpairing){
                logger.info("Finalize successful on Standby for HA un-pairing");
                ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setHAUnparingOnStandbyAppFinalizeSucess(true);
                HelperUtils.updateHaState(HaState.HA_BOOTSTRAP_STATE.STANDALONE);
            } else {
                logger.info("Finalize successful on Standby during new node join");
                ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterAppFinalizeSuccessOnStandby(true);
                // A cluster slave updates HA state through the helper. Other modes load the stored
                // HA state, change it and save it back; if none is stored, only an error is logged
                // and the flags above stay set.
                if (DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_SLAVE) {
                    HelperUtils.updateHaState(HaState.HA_BOOTSTRAP_STATE.CLUSTER_PAIRED);
                } else {
                    StateStore stateStore = StateStore.getStateStoreInstance();
                    HaState haState =  stateStore.loadHaState();
                    if (haState != null) {
                        haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.PAIRED);
                        haState.setLinaFsmState(HaNodeState.HA_STATE_STANDBY);
                        stateStore.saveHaState(haState);
                    } else
                        logger.error("HA STATE is null. Not able to update HA STATE");
                }
            }
        } else {
            // Both flags are written on failure whatever forUnpairing is. The un-pairing flag is
            // set to false here because the finalize failed.
            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setHAUnparingOnStandbyAppFinalizeSucess(false);
            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterAppFinalizeSuccessOnStandby(false);
            logger.error("Finalize failed on Standby");
        }
    }


    /**
     * Takes the request id from the two strings of the delivery confirmation, removes that pending
     * request, and then sends the node to the clean state with an empty status. The id is set
     * before the removal runs.
     */
    public void handleClusterMessageDeliveryOnSlave(StringPair sp) {
        setRequestIdFromMsgDeliveryConfirmation(sp.getFirst(), sp.getSecond());
        removeRequestFromMsgMap();
        insertResponseTriggerIntoQ(new ResponseTrigger(
                FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE),
                DeploymentStatus.class, HelperUtils.getEmptyDeploymentStatus()));
    }

    /**
     * Counterpart of switchAppConfig for a failed Lina write memory. During HA setup it still runs
     * the standby finalize and end-sequence path. Otherwise it merges the failed status into the
     * stored one: log "A" and failed log "B" become "A\nB ; Fatal Error: Lina Write Memory failed.
     * System config is Unstable; ". It marks FAILURE with no app finalize and no CCM send.
     */
    public void handleWrMemFailure(DeploymentStatus failedDeploymentStatus) {

        logger.error("Fatal Error: Lina Write Memory failed. System config is Unstable");

        if (DeploymentInfo.getDeploymentInfo().isHaSetupInProgress()) {
            doAppSwitchOnStandBy();
        } else {
            deploymentStatus.setLinaOutput(deploymentStatus.getLinaOutput() + "\n"
                    + failedDeploymentStatus.getLinaOutput());

            deploymentStatus.setLog(deploymentStatus.getLog() + "\n"
                    + failedDeploymentStatus.getLog() + " ; Fatal Error: "
                    + "Lina Write Memory failed. System config is Unstable; ");

            deploymentStatus.setStatus(DeploymentStatus.Status.FAILURE);
            if (DeploymentInfo.getDeploymentInfo().getDeploymentMode() ==
                    EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {

                trigger = new ResponseTrigger(FsmTriggerSingletonFactory.
                        getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE), DeploymentStatus.class, deploymentStatus);
            } else {

                trigger = insertTriggerWithHashMapStringWrapper(EnumeratedTrigger.CLUSTER_DEPLOYMENT_END_NOTIFICATION);
            }
            insertResponseTriggerIntoQ(trigger);
        }
    }

    /**
     * Only builds the trigger and does not queue it; callers assign the result and queue it
     * themselves. The status map is copied into a new HashMap for the wrapper, and the local
     * variable shadows the trigger field, which is left unchanged. It needs a non-null stored
     * status.
     */
    public ResponseTrigger insertTriggerWithHashMapStringWrapper(EnumeratedTrigger triggerToFire){
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.putAll(deploymentStatus.convertToMap());
        HashMapStringWrapper hashMapStringWrapper = new HashMapStringWrapper(hashMap);
        ResponseTrigger trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(triggerToFire),
                HashMapStringWrapper.class, hashMapStringWrapper);
        return trigger;
    }

    /**
     * For any deployment type other than stand-alone or forced stand-alone, it queues the
     * end-deployment trigger that HelperUtils builds from the Lina error message. A null type and
     * the two stand-alone types only log.
     */
    public void handleHoldTimeoutHoldAbortAndAppSyncTimeoutResponseFromLina (String errorResponseMessage){
        String deploymentType = DeploymentInfo.getDeploymentInfo().getDeploymentType();
        if((deploymentType != null)
                && EnumeratedDeploymentTypes.valueOf(deploymentType) != EnumeratedDeploymentTypes.BECOME_STAND_ALONE
                && EnumeratedDeploymentTypes.valueOf(deploymentType) != EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE) {
            insertResponseTriggerIntoQ(HelperUtils.gotoEndDeploymentNotificationStateOnLinaHoldFailures(errorResponseMessage));
        } else{
            logger.debug("Not Firing Hold Abort Trigger for Break Operations as DISALBED Events would drive Config Dispatcher states");
        }
    }
}
