/*
 * Runs the cluster or HA app-config rollback step for the deployment state machine. On an active
 * or master unit, doIt keeps the incoming DeploymentStatus and sends a rollback request with its
 * transaction id through Lina. Each node's reply is recorded in a success or failure set and
 * appended to the status log. A failed node is removed from the node count and a cluster expulsion
 * request is sent for it. Once the successes equal the slave-node count, the accumulated status is
 * queued toward the deployment-end notification state. On a standby or slave unit, unarchive or
 * apply failures and explicit requests run a local app rollback, preceded on some platforms by an
 * SSP rollback. The result goes back to the master only when the global want-to-send-response flag
 * is set.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.communicators.SspRestCommunicator;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.triggers.StringPair;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.utils.Util;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

public class ClusterAppConfigRollbackActions extends CommunicatorAwareAction implements Action1 <DeploymentStatus>{
   private static final Logger logger =  Logger.getLogger(ClusterAppConfigRollbackActions.class); 
   /**
    * Status given to doIt; every reply appends to its log and gotoDeploymentEndNotificationState
    * sends it, so doIt must run before any reply or failure handler.
    */
   private DeploymentStatus appConfigRollbackStatus;
   private Set<Integer> successNodeSet = new HashSet<Integer>();
   private Set<Integer> failureNodeSet = new HashSet<Integer>();
   /**
    * Exit value of the app rollback command that counts as success.
    */
   int success=0;
   
   public ClusterAppConfigRollbackActions(LinaCommunicatorInterface linaCommunicator, CcmCommunicatorInterface ccmCommunicator,
           AppCommunicatorInterface appCommunicator, BlockingDeque<ResponseTrigger> wqueue) {
        super(linaCommunicator, ccmCommunicator, appCommunicator, wqueue);    
   }   
   
   public void sendClusterAppRollbackRequest(DeploymentStatus deploymentStatus) {
        HelperUtils.clearClusterSuccessAndFailureNodeSets(successNodeSet, failureNodeSet);
        appConfigRollbackStatus = deploymentStatus;
        // The deployment's transaction id travels with the request; per-node results come back
        // later through handleAppRollbackResponse.
        getLinaCommunicator().sendClusterAppConfigRollbackRequest(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getFilePathName(), 
                null, null, deploymentStatus.getTransactionId());
    }

    
    public void handleMessageDeliveryConfirmation(StringPair sp) {
    	String numOfNodes = sp.getFirst();
    	String msgId = sp.getSecond();
        boolean isMsgUnicast = getLinaCommunicator().isMessageUnicast(msgId);
        setRequestIdFromMsgDeliveryConfirmation(numOfNodes, msgId);
        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
        deploymentInfo.setNodeCountFromClusterMsgDeliveryMessage(numOfNodes, isMsgUnicast);
        // A standby or slave only moves to the clean state on confirmation; its own rollback runs
        // through the slave handlers further down.
        if(deploymentInfo.getDeploymentMode()==EnumeratedDeploymentModes.HA_STANDBY ||
            deploymentInfo.getDeploymentMode()==EnumeratedDeploymentModes.CLUSTER_SLAVE) {
            insertResponseTriggerIntoQ(HelperUtils.getGotoCleanStateTrigger());    
        } else {
            if(!isMsgUnicast) {
                // The node count was just reset from the delivery count, so the failed nodes that
                // replied before this confirmation are dropped from it again.
                deploymentInfo.setNumberOfNodes(deploymentInfo.getNumberOfNodes() - failureNodeSet.size());
                // A node count of 1 on a non-unicast message means no peer received it.
                if(deploymentInfo.getNumberOfNodes()==1) {
                    logger.trace("Request was not unicast and we failed to deliver message to any slave");
                }
            }
            // Replies that came before this confirmation were only stored, so completion is
            // checked now; this keeps the flow from waiting forever.
            handleClusterAppRollbackSuccessAndFailureResponses(String.valueOf(deploymentInfo.getNodeId()));
        }
        return;
    }
    
    public void handleAppRollbackResponse(HashMapStringWrapper wrapper, boolean status) {
        // The reply must carry a NODE_ID entry; Integer.parseInt throws NumberFormatException when
        // it is missing or not numeric.
        String nodeIdInfo = wrapper.getMap().get("NODE_ID");
        int nodeId = Integer.parseInt(nodeIdInfo);
        if(status){
            logger.debug("App Rollback Success on Standby/Slave Unit: NodeId:"+ nodeId);
            successNodeSet.add(nodeId);
            appConfigRollbackStatus.setLog(appConfigRollbackStatus.getLog() + wrapper.toString());
        } else {
            logger.error("App Rollback failed on Standby/Slave Unit: NodeId:"+ nodeId );
            failureNodeSet.add(nodeId);
            // The failed node leaves the node count and is expelled by the name looked up for its
            // id, so the id-to-name map must hold this id or the toString call throws.
            DeploymentInfo.getDeploymentInfo().setNumberOfNodes(DeploymentInfo.getDeploymentInfo().getNumberOfNodes() - 1);
            getLinaCommunicator().sendClusterNodeExpulsionRequest(DeploymentInfo.getDeploymentInfo().
                    getClusteringMapNodeIdToNodeName().get(nodeIdInfo).toString());            
            appConfigRollbackStatus.setLog(appConfigRollbackStatus.getLog() + wrapper.toString() + 
                    " \n App Rollback failed on Standby/Slave Unit: NodeId:"+ nodeId );
        }
        
        // Both outcomes end in the same completion check, which waits until the delivery
        // confirmation has arrived.
        handleClusterAppRollbackSuccessAndFailureResponses(nodeIdInfo);
    }

    public void handleClusterAppRollbackSuccessAndFailureResponses(String nodeId) {
        // Replies that come before the delivery confirmation are stored but not evaluated here;
        // the confirmation handler checks them.
        if(getRequestId() == null) {
            logger.trace("We have not yet received cluster-msg-delivery-confirmation, returning early");
            return;
        }
        // Only successes are compared; failed nodes are not in this sum and instead lowered the
        // node count when they replied.
        if(successNodeSet.size() == DeploymentInfo.getDeploymentInfo().getNumberOfSlaveNodes()) {
            HelperUtils.clearClusterSuccessAndFailureNodeSets(successNodeSet, failureNodeSet);
            gotoDeploymentEndNotificationState();
            // The request is unregistered only after the end trigger is queued.
            removeRequestFromMsgMap(); 
        }
    }
    
    @Override
    public void doIt(DeploymentStatus deploymentStatus) {
       sendClusterAppRollbackRequest(deploymentStatus);
    }
    
    public void handleClusterMsgDeliveryFailureMessage(StringPair sp) {
    	String nodeCount = sp.getFirst();
    	String msgId = sp.getSecond();
        removeRequestFromMsgMapOnClusterMsgDeliveryFailure(nodeCount, msgId);
        // Any unit other than HA active or cluster master goes clean; the active or master records
        // the node count, logs the failure into the status and finishes without waiting for
        // replies.
        if((DeploymentInfo.getDeploymentInfo().getDeploymentMode() != EnumeratedDeploymentModes.HA_ACTIVE) && 
                (DeploymentInfo.getDeploymentInfo().getDeploymentMode() != EnumeratedDeploymentModes.CLUSTER_MASTER)) { 
                logger.error("Cluster Message Delivery Failure; Issue with LINA. HA pair configuration is unstable now");
                insertResponseTriggerIntoQ(HelperUtils.getGotoCleanStateTrigger());
        } else {
            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setNodeCountFromMessageDeliveryFailure(Integer.parseInt(nodeCount));
            logger.error("Cluster Message Delivery Confirmation Failed; Rollback Request was not successfully sent to Standby/Slave units. System will be unstable");
            appConfigRollbackStatus.setLog(appConfigRollbackStatus.getLog()+"Cluster Message Delivery Confirmation Failed; Rollback Request was not successfully "
                + "sent to Standby/Slave units. System will be unstable");  
            gotoDeploymentEndNotificationState();
        }
    }
   
    /**
     * The status is copied into a new map so the queued trigger carries a snapshot of the log as
     * it stands now.
     */
    public void gotoDeploymentEndNotificationState() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.putAll(appConfigRollbackStatus.convertToMap());
        HashMapStringWrapper wrapperDeploymentStatus = new HashMapStringWrapper(hashMap);
        insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.
                CLUSTER_ACTIVE_GOTO_DEPLOYMENT_END_NOTIFICATION_STATE), HashMapStringWrapper.class, wrapperDeploymentStatus));
    }
    
    public void handleClusterSlaveAppUnArchiveFailure() { 
        // The failure is reported to Lina first, then the local rollback runs.
        getLinaCommunicator().sendClusterSlaveAppUnArchiveResponse(false);
        doRollbackOnStandby();
    }    
    public void handleClusterSlaveAppConfigApplyFailure() {
        getLinaCommunicator().sendClusterSlaveAppConfigApplyResponse(false);   
        doRollbackOnStandby();
    }       
    public void doRollbackOnStandby() {
        // The flag is cleared so the rollback result is not sent as a separate rollback response,
        // since a failure response was already sent.
        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setWantToSendRollbackResponseFromSlave(false);
        handleClusterSlaveRollbackAppRequest(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getFilePathName());        
    }
    
    /**
     * A non-null transaction id triggers an SSP rollback first; parse or rollback exceptions are
     * logged and swallowed, and the app rollback runs in every case.
     */
    public void handleClusterSlaveRollbackSspAndAppRequest(String archiveFilePath, String transactionId) {
        try {
            if(null != transactionId) {
                Long trId = Long.parseLong(transactionId);
                SspRestCommunicator.getInstance().rollbackSsp(trId);
            }
        } catch (Exception e) {
            logger.error("Rollback of SSP failed");
        }
        handleClusterSlaveRollbackAppRequest(archiveFilePath);
    }
    
    public void handleClusterSlaveRollbackAppRequest(String ArchiveFilePath) {
        LinuxSystemCommand.CommandResult cmdResult = null;
        // The SSP rollback here needs Util.isKP and a non-empty standby transaction id, and is
        // skipped when the global vars mark it as already done.
        if(Util.isKP()) {
            if(null != ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getKpStandbyDeployTrId() && 
                    !ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getKpStandbyDeployTrId().isEmpty()) {
                try {
                    if(!ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().isSSPRollbackOnStandByOrSlaveAlreadyDone()) {
                        Long trId =  Long.parseLong(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getKpStandbyDeployTrId());
                        SspRestCommunicator.getInstance().rollbackSsp(trId);
                    }
                } catch (Exception e) {
                    logger.error("SSP rollback failed");
                }
                // The already-done flag is reset after each attempt, so the next rollback on this
                // unit tries SSP again.
                ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setSSPRollbackOnStandByOrSlaveAlreadyDone(false);
            }
        } 
        // The app rollback runs on every path, whether or not the SSP rollback ran or failed.
        cmdResult = getAppCommunicator().rollbackAppConfig(); 
        if(cmdResult.exitValue == success) {
            logger.debug("Roll Back App Config in StandBy/Slave unit - Success;");
            // A response goes to the master only when the caller asked for one through the global
            // flag.
            if(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().isWantToSendRollbackResponseFromSlave()) {
                getLinaCommunicator().sendClusterSlaveAppConfigRollbackResponse(true);
            }
        } else {
        	logger.error("Roll Back App Config in StandBy/Slave unit - Failed. System is Unstable.Please refer"
                    + " policy_deployment.log file for more details;");
        	if(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().isWantToSendRollbackResponseFromSlave()) { 
                getLinaCommunicator().sendClusterSlaveAppConfigRollbackResponse(false);
            }
        }
    }
    
    public void handleClusterSlaveRollbackAppRequestFromSlaveWaitForLinaState(String ArchiveFilePath) {
        // Requests from the wait-for-Lina state expect an answer, so the flag is set before the
        // shared rollback runs.
        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setWantToSendRollbackResponseFromSlave(true);
        handleClusterSlaveRollbackAppRequest(ArchiveFilePath);      
    }     
    public void handleHoldTimeoutHoldAbortAndAppSyncTimeoutResponseFromLina(String errorResponseMessage) {
        // Lina hold, abort and app-sync timeout errors go to the end-notification state through a
        // helper-built trigger.
        insertResponseTriggerIntoQ(HelperUtils.gotoEndDeploymentNotificationStateOnLinaHoldFailures(errorResponseMessage));
    }
}
