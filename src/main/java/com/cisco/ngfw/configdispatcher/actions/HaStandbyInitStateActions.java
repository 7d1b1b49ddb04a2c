package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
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
import com.github.oxo42.stateless4j.delegates.Action1;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * @brief Class implementing the actions taken while in the @c STANDBY_INIT_STATE
 */
public class HaStandbyInitStateActions extends ChecksumHandler implements Action1<String> {

    private static final Logger logger = Logger.getLogger(HaStandbyInitStateActions.class);

    public HaStandbyInitStateActions(LinaCommunicatorInterface linaCommunicator,
            CcmCommunicatorInterface ccmCommunicator,
            AppCommunicatorInterface appCommunicator,
            BlockingDeque<ResponseTrigger> responseTriggerQ) {
        super(linaCommunicator,ccmCommunicator,appCommunicator,responseTriggerQ);
    }

    /**
     * This function is called to before transiting to @c STANDBY_PREP_STATE
     * @param archiveFile
     */
    @Override
    public void doIt(String archiveFile) {
        logger.debug("Inserting GOTO_CLUSTER_SLAVE_PREPARE_STATE trigger");
        // Queuing the trigger instead of firing it keeps the transition out of the current action;
        // the archive path rides along as the trigger's String argument.
        insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLUSTER_SLAVE_PREPARE_STATE),
                                                       String.class, archiveFile));
    }


    /**
     * called on KP device when ClusterApp config apply request recieved
     * from active device
     *
     * Get into GOTO_CLUSTER_SLAVE_PREPARE_STATE with the downloaded file
     *
     * @param localFile the file downloaded from active
     * @param transactionId the deploymentTransactionId on active
     */
    public void handleClusterAppConfApplyReqOnKp(String localFile, String transactionId) {
        logger.debug("Inserting GOTO_CLUSTER_SLAVE_PREPARE_STATE trigger on KP device");
        // The transaction id is stored before the trigger is queued, so it is already set when the
        // prepare-state action reads it.
        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setKpStandbyDeployTrId(transactionId);
        insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLUSTER_SLAVE_PREPARE_STATE),
                                                       String.class, localFile));
    }


    /////////////////////////////////
    //// Startup/Running Chaecksum //
    //////////// Handlers-Begin /////
    /////////////////////////////////
    
   /**
    * The @c StartConfigMessage handler
    * Sending start checksum comparison request to LINA
    */
   public void handleStartConfigMessage() {
       //send a request to Lina to get the Startup and Running Checksum to ensure they match
       getLinaCommunicator().getCurrentStartupAndRunningChecksum();
       // The flag tells a later startup checksum response that it belongs to slave preparation;
       // the response handler clears it again.
       ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
       clusteringDeploymentGlobalVars.setStartUpChecksumDuringSlavePrepare(true);
   }

   @Override
   public void handleStartupCheckSumResponse(HashMapStringWrapper response) {
       // The base handler runs first, so it still sees the flag as true while it processes this
       // response.
       super.handleStartupCheckSumResponse(response);
       ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
       clusteringDeploymentGlobalVars.setStartUpChecksumDuringSlavePrepare(false);
   }
   
   /**
    * function to handle end deployment notification message
    */
   public void handleEndDeploymentNotificationFromActive() {
       // when end deployment notification is recieved from master moving back to standby state 
       logger.error("Something Failed in Active/Master Device Deployment. Moving to Original standby State");
       insertResponseTriggerIntoQ(HelperUtils.getGotoCleanStateTrigger());
   }
   
   public void handleBootStrapLinaConfigSyncDoneMsg() {
       DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();

       // A cluster slave only records the paired bootstrap state; an HA standby also records the
       // standby node state and needs a stored HA state, which it cannot update when none is
       // found.
       if (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_SLAVE) {
           HelperUtils.updateHaState(HaState.HA_BOOTSTRAP_STATE.CLUSTER_PAIRED);
       } else {
           StateStore stateObject = com.cisco.ngfw.configdispatcher.store.StateStore.getStateStoreInstance();
           HaState haState = stateObject.loadHaState();
           if (haState != null) {
               logger.error("setting the standby state and PAIRED upon recieving Standby Node status from LINA");
               haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.PAIRED);
               haState.setLinaFsmState(HaNodeState.HA_STATE_STANDBY);
               stateObject.saveHaState(haState);
           } else {
               logger.error("HA STATE is null. Not able to update HA STATE");
           }
       }
       // Cleared on both branches, including when the HA state could not be loaded.
       deploymentInfo.setHaSetupInProgress(false);

       // Set by skipAppSyncSendClusterSlaveAppConfigNotification; the end-config sequence is sent
       // at most once per skip because the flag is reset before sending.
       if (ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().isAppSyncSkippedOnStandby()) {
           //If app sync is skipped, send end-config-sequence also
           logger.debug("App sync was skipped on standby. Sending end config sequence to master");
           ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setAppSyncSkippedOnStandby(false);
           getLinaCommunicator().sendClusterEndConfigSequence(null, HelperUtils.getMastersAddress());
       }
   }

   /**
    * Msg Delivery Confirmation from App comm for startup checksum requests
    * @param stringPair - Msg type for which delivery confirmation notification is received,
    *                     and the request Id of the request which was used to send the msg
    */
   public void handleMsgDeliveryConfirmation(StringPair stringPair){
       // First is the message type and second is the request id used to send it.
       super.setRequestIdFromMsgDeliveryConfirmation(stringPair.getFirst(), stringPair.getSecond()); 
   }

   public void skipAppSyncSendClusterSlaveAppConfigNotification() {
       logger.debug("Skipping app sync because of version mismatch");
       // This flag must be set before the success response goes out, so the later bootstrap
       // sync-done handler knows to send the end-config sequence itself.
       ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setAppSyncSkippedOnStandby(true);
       //Send response to master saying apply config succeeded
       getLinaCommunicator().sendClusterSlaveAppConfigApplyResponse(true);
   }
}
