/*
 * Finishes a deployment after the Lina config has been saved as startup config. The doIt callbacks
 * save that config and hold the current DeploymentStatus. switchAppConfig or handleWrMemFailure
 * then add to that status, run the app finalize command and choose the next state-machine trigger,
 * which goes to insertResponseTriggerIntoQ. Standby and unpairing paths go through
 * appSwitchOnStandby, which records the finalize result in the ClusteringDeploymentGlobalVars
 * singleton and in the HA state. doIt(DeploymentStatus) must run before the non-HA-setup branches
 * of switchAppConfig and handleWrMemFailure, because those branches use the stored status without
 * a null check.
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

/**
 * Implements both Action1<DeploymentStatus> and the plain Action from stateless4j, so one instance
 * can be bound as a state-machine action with or without a DeploymentStatus parameter.
 */
public class SwitchStateActions extends CommunicatorAwareAction implements Action1<DeploymentStatus>, Action {

    private static final Logger logger = Logger.getLogger(SwitchStateActions.class);
    /**
     * Exit value that counts as a successful finalize; it is 0 and nothing here changes it, so any
     * non-zero exit from finalizeAppConfig takes a failure branch.
     */
    private int appSwitchStatus = 0;
    private static final String WRITE_MEM_SUCCESS = "Lina write mem operation successful";
    /**
     * Set by doIt(DeploymentStatus) and set to null by doIt(). switchAppConfig, handleWrMemFailure
     * and insertTriggerWithHashMapStringWrapper read it and append to it.
     */
    private DeploymentStatus deploymentStatus;
    /**
     * Holds the last trigger built; each path overwrites it before handing it to
     * insertResponseTriggerIntoQ, so its earlier value is never reused.
     */
    private ResponseTrigger trigger = null;

    public SwitchStateActions(
            LinaCommunicatorInterface linaCommunicator,
            CcmCommunicatorInterface ccmCommunicator,
            AppCommunicatorInterface appCommunicator,
            BlockingDeque<ResponseTrigger> deque) {
        super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
    }

    @Override
    public void doIt(DeploymentStatus linaConfigApplicationDeploymentStaus) {
        // The status is stored before the save so that the later switch or failure step can append
        // the write mem output and its log lines to this same object.
        deploymentStatus = linaConfigApplicationDeploymentStaus;
        getLinaCommunicator().saveLinaConfigAsStartupConfig();
        logger.trace(" switching Lina config to the new config ="+deploymentStatus.getTransactionId());
    }

    @Override
    public void doIt() {
    	getLinaCommunicator().saveLinaConfigAsStartupConfig();
    	// The no-argument form has no status to carry forward, so it clears whatever an earlier
    	// deployment left.
    	deploymentStatus = null;
    }
    
    /**
     * writeMemLog is the text from the Lina write mem step; it is appended to the stored status's
     * Lina output.
     */
    public void switchAppConfig (String writeMemLog) {
        LinuxSystemCommand.CommandResult cmdResult;
        logger.debug("Switch Lina to new Config - Success");
        
        // During HA setup the stored status is not touched at all; the node takes the standby
        // finalize path and then sends the cluster end-config sequence.
        if (DeploymentInfo.getDeploymentInfo().isHaSetupInProgress() ) {
            doAppSwitchOnStandBy();
        } else {        
            deploymentStatus.setLinaOutput(deploymentStatus.getLinaOutput() + "\n" + writeMemLog);
            deploymentStatus.setLog(deploymentStatus.getLog() + "\n" + WRITE_MEM_SUCCESS);
            DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
            ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
            // In this branch HA setup is already known to be false, so the test reduces to: (mode
            // is single device, HA active or cluster master, or a slave-transition status exists)
            // and AppLauncher.isOffBox is true. Example: HA_ACTIVE with isOffBox true passes;
            // CLUSTER_SLAVE with no slave-transition status is skipped.
            if ( ( ( deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE ||
                    deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE ||
                    deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_MASTER ) &&
                    !deploymentInfo.isHaSetupInProgress()
                    || 
                    clusteringDeploymentGlobalVars.getDeploymentStatusForSlaveTransition() != null
                )
                    && (AppLauncher.isOffBox == true)
                    ) {

                // Enum valueOf throws if the stored type string is null or is not a constant name.
                // The four become-primary, become-secondary and stand-alone types do not get this
                // status sent to the CCM communicator here.
                if ((EnumeratedDeploymentTypes.valueOf(deploymentInfo.getDeploymentType()) != EnumeratedDeploymentTypes.BECOME_HA_PRIMARY )
                        && (EnumeratedDeploymentTypes.valueOf(deploymentInfo.getDeploymentType()) != EnumeratedDeploymentTypes.BECOME_HA_SECONDARY)
                        && (EnumeratedDeploymentTypes.valueOf(deploymentInfo.getDeploymentType()) != EnumeratedDeploymentTypes.BECOME_STAND_ALONE)
                        && (EnumeratedDeploymentTypes.valueOf(deploymentInfo.getDeploymentType()) != EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE) ) {
                    getCcmCommunicator().sendDeploymentStatus(deploymentStatus);
                }
            }
        
        
            // Run the script which finalizes the application.
            cmdResult = getAppCommunicator().finalizeAppConfig();

            // Only the exit value decides the outcome; on success the output string is not used.
            if (cmdResult.exitValue == appSwitchStatus) {
                // Since Finalize has succeeeded, set the status to success
                deploymentStatus.setStatus(DeploymentStatus.Status.SUCCESS);

                if (DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {

                    logger.debug(" Switch/Finalize App Config - Success; switching App config to the new config ="+deploymentStatus.getTransactionId());
                    // A non-empty status message replaces the log that has built up rather than
                    // being added to it. The status line is then appended, so the write mem
                    // success line added above is dropped in that case.
                    String complianceModeStatus = StringUtils.readStatusMessage();
                    if(complianceModeStatus != null && !complianceModeStatus.isEmpty()) {
                        deploymentStatus.setLog(complianceModeStatus + "\n App/Sensor config Switch Successful.");
                    }
                    else {
                        deploymentStatus.setLog(deploymentStatus.getLog() + "\n App/Sensor config Switch Successful.");
                    }
                    trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SWITCH_APP_SUCCESS),
                            DeploymentStatus.class, deploymentStatus);
                } else {
                    logger.debug(" Switch/Finalize in Active/Master Node's App Config - Success; switching Active Node's App config to the new config ="+deploymentStatus.getTransactionId());
                    deploymentStatus.setLog(deploymentStatus.getLog() + "\n  App/Sensor config Switch Successful in Active/Master Node;");
                    String deploymentType = DeploymentInfo.getDeploymentInfo().getDeploymentType();

                    // Break and swap deployment types go to the clean state whatever the peer
                    // result. Other types get the cluster finalize trigger when peer communication
                    // succeeded, and the end-notification trigger when it did not.
                    if (ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().checkIfCommunicationToPeerIsSuccess() ) {
                        if ( (deploymentType != null) && ((EnumeratedDeploymentTypes.valueOf(deploymentType) == EnumeratedDeploymentTypes.BECOME_STAND_ALONE)
                                || (EnumeratedDeploymentTypes.valueOf(deploymentType) == EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE)
                                || (EnumeratedDeploymentTypes.valueOf(deploymentType) == EnumeratedDeploymentTypes.SWAP_ACTIVE)) ) 
                        {
                            trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE),
                                    DeploymentStatus.class, deploymentStatus);
                        }
                        else {


                            // The cluster triggers carry the status as a string map wrapper, not
                            // as the DeploymentStatus object that the single-device and
                            // clean-state triggers carry.
                            trigger = insertTriggerWithHashMapStringWrapper(EnumeratedTrigger.CLUSTER_APP_CONFIG_FINALIZE_TRIGGER);	 
                        }
                    }

                    else {
                        if ( (deploymentType != null) && ((EnumeratedDeploymentTypes.valueOf(deploymentType) == EnumeratedDeploymentTypes.BECOME_STAND_ALONE)
                                || (EnumeratedDeploymentTypes.valueOf(deploymentType) == EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE)
                                || (EnumeratedDeploymentTypes.valueOf(deploymentType) == EnumeratedDeploymentTypes.SWAP_ACTIVE))  ) 
                        {
                            trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE),
                                    DeploymentStatus.class, deploymentStatus);
                        }
                        else {
                            trigger = insertTriggerWithHashMapStringWrapper(EnumeratedTrigger.CLUSTER_DEPLOYMENT_END_NOTIFICATION);
                        }
                    }
                }

                // Exactly one trigger is enqueued on the success path, whichever branch above set
                // it.
                insertResponseTriggerIntoQ(trigger);
            }
            // App script execution has failed.
            else {
                logger.error("Catastrophic Failure: SWITCH/FINALIZE App Config - Failure; System is unstable; Please refer policy_deployment.log file for more details;");
                // outputStr is added with no separator before the closing sentence; a null output
                // adds nothing.
                deploymentStatus.setLog(deploymentStatus.getLog() + "\n ; Catastrophic Failure: Switch/Finalize of App/Sensor configuration Failed. System is Unstable; Please try Re-Initiating Deployment."
                        + ((cmdResult.outputStr != null) ? cmdResult.outputStr : "" ) + 
                        "Please refer policy_deployment.log file for more details;");
                deploymentStatus.setStatus(DeploymentStatus.Status.FAILURE);

                if (DeploymentInfo.getDeploymentInfo().getDeploymentMode() == 
                        EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
                    // A single device returns straight to the clean state; other modes must first
                    // notify the cluster that the deployment has ended.
                    trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE),
                                    DeploymentStatus.class, deploymentStatus);
                   
                }else {
                    trigger = insertTriggerWithHashMapStringWrapper(EnumeratedTrigger.CLUSTER_DEPLOYMENT_END_NOTIFICATION);
                }
                insertResponseTriggerIntoQ(trigger);
            }
        }
        
    }

    /*
     * SWITCH methods for Cluster States
     */
    public void doAppSwitchOnStandBy () {
        // The end-config sequence goes to the master's address whether the finalize succeeded or
        // failed. The outcome reaches the master only through the flags that appSwitchOnStandby
        // sets.
        appSwitchOnStandby(false);
        getLinaCommunicator().sendClusterEndConfigSequence(null, HelperUtils.getMastersAddress());
    }
    
    public void doAppSwitchOnStandByForUnpairingHAProcess(){
    	// After finalizing for unpairing, the clean-state trigger is queued with an empty status
    	// whether or not the finalize succeeded.
    	appSwitchOnStandby(true);
    	insertResponseTriggerIntoQ(new ResponseTrigger(
    			FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE), 
    			DeploymentStatus.class, HelperUtils.getEmptyDeploymentStatus()));
    }

    /**
     * forUnpairing selects which success flag is set and which HA bootstrap state is written. The
     * failure branch clears both flags, so a caller can read either one.
     */
    public void appSwitchOnStandby (boolean forUnpairing) {
        LinuxSystemCommand.CommandResult cmdResult;

        cmdResult = getAppCommunicator ().finalizeAppConfig ();
        if (cmdResult.exitValue == appSwitchStatus) {

            // Set on every successful finalize. The failure branch below does not reset it, so it
            // keeps its earlier value.
            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setFinalizeSuccess(true);

            if(forUnpairing){
            	logger.info("Finalize successful on Standby for HA un-pairing");
            	ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setHAUnparingOnStandbyAppFinalizeSucess(true);
            	
            	// Once the finalize for unpairing succeeds, the node is recorded as standalone.
            	HelperUtils.updateHaState(HaState.HA_BOOTSTRAP_STATE.STANDALONE);
            }else{
                logger.info("Finalize successful on Standby during new node join");
                ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterAppFinalizeSuccessOnStandby(true);
                // A cluster slave is marked as cluster paired
                if(DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_SLAVE) {
                    HelperUtils.updateHaState(HaState.HA_BOOTSTRAP_STATE.CLUSTER_PAIRED);
                } else {
                    // Otherwise mark this node as a paired standby
                    StateStore stateStore = StateStore.getStateStoreInstance();
                    // The persisted HA state is loaded, changed and saved again; if none exists,
                    // the error is only logged and the paired-standby state is not recorded.
                    HaState haState = stateStore.loadHaState();
                    if (haState != null ) {
                        haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.PAIRED);
                        haState.setLinaFsmState(HaNodeState.HA_STATE_STANDBY);
                        // Update persistent store
                        stateStore.saveHaState(haState);
                    } else {
                        logger.error("HA STATE is null. Not able to update HA STATE");
                    }
                }  

            }
        } else {
            // On failure both the un-pairing flag and the cluster finalize flag are set to false.
            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setHAUnparingOnStandbyAppFinalizeSucess(false);

            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterAppFinalizeSuccessOnStandby (false);
            logger.error("Finalize failed on Standby");
        }
    }


    public void handleClusterMessageDeliveryOnSlave(StringPair sp) {
        // The pair's first and second values are passed in that order to record the request id
        // from the delivery confirmation. That request is then removed from the message map before
        // the node returns to the clean state.
        setRequestIdFromMsgDeliveryConfirmation(sp.getFirst(),sp.getSecond());
        removeRequestFromMsgMap ();
        insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE), 
                DeploymentStatus.class, HelperUtils.getEmptyDeploymentStatus()));
    }

    public void handleWrMemFailure(DeploymentStatus failedDeploymentStatus) {
        logger.error("Fatal Error: Lina Write Memory failed. System config is Unstable");
        // Even after a write mem failure, a node in HA setup still runs the standby finalize and
        // sends the end-config sequence, as switchAppConfig does.
        if (DeploymentInfo.getDeploymentInfo().isHaSetupInProgress() ) {
            doAppSwitchOnStandBy();
        } else {
            // The failed status's output and log are merged into the stored status, so the final
            // report keeps both the earlier and the failing step.
            deploymentStatus.setLinaOutput(deploymentStatus.getLinaOutput() + "\n" + failedDeploymentStatus.getLinaOutput());
            deploymentStatus.setLog(deploymentStatus.getLog() + "\n" + failedDeploymentStatus.getLog() + " ; Fatal Error: Lina Write Memory failed. System config is Unstable; ");
            deploymentStatus.setStatus(DeploymentStatus.Status.FAILURE);
            if (DeploymentInfo.getDeploymentInfo().getDeploymentMode() == 
                    EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {        
                trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE),
                            DeploymentStatus.class, deploymentStatus);
            }else {
                trigger =  insertTriggerWithHashMapStringWrapper(EnumeratedTrigger.CLUSTER_DEPLOYMENT_END_NOTIFICATION);
            }
            insertResponseTriggerIntoQ(trigger);
        }
    }

    /**
     * Only builds and returns the trigger; the caller must enqueue it. It copies the stored
     * status's map into a new HashMap, so later changes to the status are not seen in the wrapper.
     */
    public ResponseTrigger insertTriggerWithHashMapStringWrapper(EnumeratedTrigger triggerToFire) {
        HashMapStringWrapper hsw;
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.putAll(deploymentStatus.convertToMap());
        hsw = new HashMapStringWrapper(hashMap);
        ResponseTrigger responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(triggerToFire), 
                HashMapStringWrapper.class, hsw);
        return responseTrigger;
    }


    


    /**
     * A null deployment type, or either stand-alone type, skips the trigger and only logs. Any
     * other type queues the end-deployment notification built from the Lina error message.
     * Example: SWAP_ACTIVE queues the notification; BECOME_STAND_ALONE_FORCE does not.
     */
    public void handleHoldTimeoutHoldAbortAndAppSyncTimeoutResponseFromLina(String errorResponseMessage) {
        String deploymentType =   DeploymentInfo.getDeploymentInfo().getDeploymentType();
        if( ( deploymentType != null) && ((EnumeratedDeploymentTypes.valueOf(deploymentType) != EnumeratedDeploymentTypes.BECOME_STAND_ALONE)  &&
                (EnumeratedDeploymentTypes.valueOf(deploymentType) != EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE) ))                               
        {
            insertResponseTriggerIntoQ(HelperUtils.gotoEndDeploymentNotificationStateOnLinaHoldFailures(errorResponseMessage));
        
        }
        else
            logger.debug("Not Firing Hold Abort Trigger for Break Operations as DISALBED Events would drive Config Dispatcher states");
        return;
        }
}
