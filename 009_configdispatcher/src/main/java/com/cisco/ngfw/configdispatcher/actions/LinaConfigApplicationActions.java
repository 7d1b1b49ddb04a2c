package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedLogTime;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.TimeUtils;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.PostDeployUtils;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * Class implementing the actions for the @c APPLYING_LINA_CONFIG state
 * */
public class LinaConfigApplicationActions extends CommunicatorAwareAction implements Action1<StartDeployment> {

    private static final Logger logger = Logger.getLogger(LinaConfigApplicationActions.class);
    private StartDeployment startDeploymentMessage;
    private String linaLog = null;

    public LinaConfigApplicationActions(LinaCommunicatorInterface linaCommunicator,CcmCommunicatorInterface ccmCommunicator,AppCommunicatorInterface appCommunicator, BlockingDeque<ResponseTrigger> responseTriggerQ){
         super(linaCommunicator,ccmCommunicator,appCommunicator,responseTriggerQ);
    }


    /**
     * function to handle Standby Slave Event from Lina
     * @param triggerName
     */
    public void handleStandBySlaveEventFromLina(String triggerName) {
        String deploymentType = DeploymentInfo.getDeploymentInfo().getDeploymentType();
        ClusteringDeploymentGlobalVars clusteredDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
        // Only normal and become-stand-alone deployments abort the apply on a standby or slave
        // event; any other type, or no type at all, keeps sending config to Lina. valueOf throws
        // if the stored type is not a constant name.
        if (deploymentType != null && (EnumeratedDeploymentTypes.valueOf(deploymentType) == EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT ||
                 EnumeratedDeploymentTypes.valueOf(deploymentType) == EnumeratedDeploymentTypes.BECOME_STAND_ALONE ||
                 EnumeratedDeploymentTypes.valueOf(deploymentType) == EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE)) {
             //update the message
             DeploymentStatus deploymentStatus = new DeploymentStatus();
             deploymentStatus.setLinaOutput(linaLog);
             deploymentStatus.setStatus(DeploymentStatus.Status.FAILURE);
             deploymentStatus.setLog("Lina Config application was incomplete as unit is transitioning to standby. The deployment has to be retried as device has a partial config applied");
             // startDeploymentMessage is set by applyLinaConfig, so this relies on an apply having
             // started in this action.
             deploymentStatus.setTransactionId(startDeploymentMessage.getTransactionId());

             TimeUtils.getInstance().setEndLogTime(EnumeratedLogTime.LINA_APPLY_TIME);


             /* ********************************************************
                 Put data into telemetry data file as appropriate
             *********************************************************/
             long tid = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getStartDeployment().getTransactionId();
             long endTime = TimeUtils.getInstance().getEndTime(EnumeratedLogTime.LINA_APPLY_TIME);
             long duration = endTime - TimeUtils.getInstance().getStartTime(EnumeratedLogTime.LINA_APPLY_TIME);
             PostDeployUtils.updateTelemetryFile(tid, PostDeployUtils.telemetryType.LINA_APPLY_END_TIME, endTime);
             PostDeployUtils.updateTelemetryFile(tid, PostDeployUtils.telemetryType.LINA_APPLY_DURATION, duration);

             //record the status message for the slave transition
             ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
             // The failure status is kept for the later slave transition instead of being sent
             // now, because the unit is left with partial config and the deployment must be
             // retried.
             clusteringDeploymentGlobalVars.setDeploymentStatusForSlaveTransition(deploymentStatus);

             DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
             //send expulsion request to Lina for standby or Cluster Slave mode
             if (EnumeratedTrigger.valueOf(triggerName) == EnumeratedTrigger.STANDBY_HA_MODE) {
                 // Any other trigger name sends no expulsion but still marks self-expulsion as in
                 // progress below.
                 getLinaCommunicator().sendHaNodeExpulsionRequestForStandby(deploymentInfo.getClusterNodeHostName(String.valueOf(deploymentInfo.getNodeId())));
             } else if (EnumeratedTrigger.valueOf(triggerName) == EnumeratedTrigger.CLUSTER_SLAVE_MODE) {
                 getLinaCommunicator().sendClusterNodeExpulsionRequestForSelf(deploymentInfo.getClusterName(),
                                                                              deploymentInfo.getClusterNodeHostName(String.valueOf(deploymentInfo.getNodeId())));
             }

             // The hold-timeout handler checks this flag so it defers its handling while the node
             // is expelling itself.
             clusteredDeploymentGlobalVars.setExpulsionForSelf(true);
         } else {
              getLinaCommunicator().applyLinaConfig(startDeploymentMessage);
         }
    }

    /**
     * function to handle other event from Lina
     */
    public void handleOtherEventFromLina() {
        ClusteringDeploymentGlobalVars clusteredDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();

        // A hold-timeout that arrived while a chunk was outstanding is handled here, and its flag
        // is cleared so it is handled only once.
        if(clusteredDeploymentGlobalVars.isLinaHoldTimeoutAbortAndAppSync()) {
            clusteredDeploymentGlobalVars.setLinaHoldTimeoutAbortAndAppSync(false);
            insertResponseTriggerIntoQ(HelperUtils.gotoEndDeploymentNotificationStateOnLinaHoldFailures(clusteredDeploymentGlobalVars.getLinaHoldAbortErrorMessage()));
        } else {

	getLinaCommunicator().applyLinaConfig(startDeploymentMessage);
	// Marks a chunk as outstanding until gotoSwitchState receives the Lina response.
	clusteredDeploymentGlobalVars.setLinaCliChunkSent(true);
        }
    }

   /**
    * Apply the lina config 
    * simply call send config command to LINA.
    */
    public void applyLinaConfig( StartDeployment startDeploymentMessage) {

        // The message is kept so later Lina responses can send the next chunk and fill in the
        // status.
        this.startDeploymentMessage = startDeploymentMessage;

        // Initialization and log reset run only on the first call for a message; later calls for
        // remaining chunks skip them.
        if(!startDeploymentMessage.isInitialized()) {

            this.linaLog = "";
            this.startDeploymentMessage.setLinaLog(this.linaLog);

            /* **************************************************************
               First call LINA to initialize the data from Start Deployment
               message. If there is an error, simply abort the procedure.
            ******************************************************************/
	    boolean initSuccess = getLinaCommunicator().initializeStartDeployment(startDeploymentMessage);
            // On failed initialization nothing is queued, so the state machine does not move on
            // from this action.
            if(!initSuccess) return;
        }

          /* ****************************
              Deploy the Lina Config
          *******************************/

         /* ****************************************************************************************
             Proceed with CLI chunks only for a single device in a normal deployment transition.
             If current executing transition is other than a normal deployment transition
             (ex: BOOTSTARP_SINGLE_MODE_PAIRING or UN_PAIR_HA), then do not proceed further with
             CLI chunks, else Lina will be applying the config of the HA transition that is in
             progress and reset of the config will be ignored by lina and will result in device
             not having the full deployment config.
         *****************************************************************************************/
         boolean proceed = false;
         DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();

         if(deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
	     // A null deployment type counts as normal deployment.
	     if(deploymentInfo.getDeploymentType() == null || EnumeratedDeploymentTypes.valueOf(deploymentInfo.getDeploymentType()) == EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT) {
                proceed = true;
             }
         }
         if(proceed) {
            getLinaCommunicator().applyLinaConfig(startDeploymentMessage);
         } else {
            // Any mode other than single device, or any non-normal transition, abandons the
            // chunked apply, because Lina would ignore the rest of the config during an HA
            // transition.
            insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory
                                        .getTrigger(EnumeratedTrigger.GO_TO_COLD_STATE_DURING_LINA_APPLY)));
         }
    }

    @Override
    public void doIt(StartDeployment startDeployment) {

        /* ****************************************************************************
            Place a time log representing time at which LINA Config Application started
        ******************************************************************************/
        TimeUtils.getInstance().setStartLogTime(EnumeratedLogTime.LINA_APPLY_TIME);



        /* ********************************************************
            Put this start time into telemetry data file as well
        ***********************************************************/
        long tid = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getStartDeployment().getTransactionId();
        // The start time is read back from TimeUtils, so the telemetry value and the later
        // duration use the same timestamp.
        long startTime = TimeUtils.getInstance().getStartTime(EnumeratedLogTime.LINA_APPLY_TIME);
        PostDeployUtils.updateTelemetryFile(tid, PostDeployUtils.telemetryType.LINA_APPLY_START_TIME,startTime);

        applyLinaConfig(startDeployment);
    }

    public void gotoSwitchState(String linaLog) {
        // Each chunk's output is appended after a newline; because the first apply sets the log to
        // an empty string, the combined log starts with a newline.
        this.linaLog = this.linaLog + "\n" + linaLog;
        startDeploymentMessage.setLinaLog(this.linaLog);
        ClusteringDeploymentGlobalVars clusteredDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
        if(clusteredDeploymentGlobalVars.isLinaCliChunkSent()) {
            clusteredDeploymentGlobalVars.setLinaCliChunkSent(false);
        }
        // Remaining chunks are sent before any deferred hold-timeout is looked at, so the abort is
        // acted on only after the last chunk's response.
        if(startDeploymentMessage.areChunksRemaining()) {
            applyLinaConfig(startDeploymentMessage);
        } else if(clusteredDeploymentGlobalVars.isLinaHoldTimeoutAbortAndAppSync()) {
	        clusteredDeploymentGlobalVars.setLinaHoldTimeoutAbortAndAppSync(false);
	        insertResponseTriggerIntoQ(HelperUtils.gotoEndDeploymentNotificationStateOnLinaHoldFailures(clusteredDeploymentGlobalVars.getLinaHoldAbortErrorMessage()));
        } else {
            DeploymentStatus deploymentStatus = new DeploymentStatus();
            deploymentStatus.setLinaOutput(this.linaLog);
            deploymentStatus.setStatus(DeploymentStatus.Status.SUCCESS);
            deploymentStatus.setLog("Lina Config application was successful");
            deploymentStatus.setTransactionId(startDeploymentMessage.getTransactionId());

            TimeUtils.getInstance().setEndLogTime(EnumeratedLogTime.LINA_APPLY_TIME);

            logger.trace("Deployment Time for Lina Config Apply: " +
            TimeUtils.getInstance().totalEndToEndTime(EnumeratedLogTime.LINA_APPLY_TIME) + " milliseconds");


            /* ********************************************************
                Put data into telemetry data file as appropriate
            *********************************************************/
            long tid = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getStartDeployment().getTransactionId();
            long endTime = TimeUtils.getInstance().getEndTime(EnumeratedLogTime.LINA_APPLY_TIME);
            // Duration is end minus start in the TimeUtils units, for example 5000 minus 2000
            // gives 3000.
            long duration = endTime - TimeUtils.getInstance().getStartTime(EnumeratedLogTime.LINA_APPLY_TIME);
            PostDeployUtils.updateTelemetryFile(tid, PostDeployUtils.telemetryType.LINA_APPLY_END_TIME,endTime);
            PostDeployUtils.updateTelemetryFile(tid, PostDeployUtils.telemetryType.LINA_APPLY_DURATION,duration);


            // Fire trigger signalling successful LINA config application
            insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory
                                        .getTrigger(EnumeratedTrigger.LINA_CONFIG_APPLICATION_SUCCESS),
                                        DeploymentStatus.class, deploymentStatus));
        }
    }

    /**
     * cleans up the flash of LINA
     */
    private void cleanupLinaFlash(StartDeployment startDeploymentMessage) {
        getLinaCommunicator().cleanupLinaFlash(startDeploymentMessage);
    }

    /**
     * Function to handle Timeout Hold abort and app sync timeout response from Lina
     * @param errorResponseMessage
     */
    public void handleHoldTimeoutHoldAbortAndAppSyncTimeoutResponseFromLina(String errorResponseMessage) {
        //The response is ignored while un-pairing (become stand alone) or during swap active
        String deploymentType = DeploymentInfo.getDeploymentInfo().getDeploymentType();
        // A null deployment type also falls to the ignore branch. valueOf throws on an unknown
        // type name.
        if(deploymentType != null && EnumeratedDeploymentTypes.valueOf(deploymentType) != EnumeratedDeploymentTypes.BECOME_STAND_ALONE &&
           EnumeratedDeploymentTypes.valueOf(deploymentType) != EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE &&
           EnumeratedDeploymentTypes.valueOf(deploymentType) != EnumeratedDeploymentTypes.SWAP_ACTIVE) {

           /* if no CLI chunk is pending and no self expulsion is in progress,
              go to end deployment notification state right away
            */
           if(!ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().isLinaCliChunkSent() &&
              !ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().isExpulsionForSelf()) {
                 // The message is stored even on the immediate path, so it is also available from
                 // the global variables.
                 ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setLinaHoldAbortErrorMessage(errorResponseMessage);
                 insertResponseTriggerIntoQ(HelperUtils.gotoEndDeploymentNotificationStateOnLinaHoldFailures(errorResponseMessage));
           } else {
             //store the error message in clustring global variable and flag it,
             //so that it is handled once the response for the pending chunk is received
             ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setLinaHoldAbortErrorMessage(errorResponseMessage);
             // The deferred abort is picked up in gotoSwitchState or handleOtherEventFromLina once
             // the pending chunk's response arrives.
             ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setLinaHoldTimeoutAbortAndAppSync(true);
             logger.debug("Processing Hold Timeout/Abort And App Sync Timeout Response From Lina after response is received for lina cli chunk or skip incase node is already being self expelled");
           }
        } else {
          logger.debug("Ignoring Hold Timeout/Abort And App Sync Timeout Response From Lina during HA un-pairing (or) Swap Active process");
        }
    }
}
