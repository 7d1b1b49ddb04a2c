/*
 * Runs the cluster or HA app-config finalize step for the deployment state machine. On an active
 * or master unit, doIt sends a finalize request to the peer units through the Lina communicator.
 * Per-node success and failure replies, delivery confirmations and peer-leave events are then
 * gathered in two node sets until the answers match the slave-node count. At that point a trigger
 * carrying an updated DeploymentStatus is queued for the deployment-end notification state. On a
 * standby or slave unit, handleClusterSlaveAppSwitch runs the local finalize and reports the
 * result back, and losing the master or a failed local finalize leads to the clean state. All
 * outcomes reach the state machine only as ResponseTriggers inserted into the shared deque, and
 * doIt must run first so the stored wrapper exists when a result message is built.
 */
package com.cisco.ngfw.configdispatcher.actions;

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
import com.github.oxo42.stateless4j.delegates.Action1;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

public class ClusterAppConfigFinalizeActions extends ChecksumHandler implements Action1 <HashMapStringWrapper>{
    private static final Logger logger =  Logger.getLogger(ClusterAppConfigFinalizeActions.class);
    /**
     * Ids of nodes that reported a successful finalize; both sets are emptied at the start of doIt
     * and each time a result message is built, so every run counts from zero and a repeated id
     * counts once.
     */
    private Set<Integer> successNodeSet = new HashSet<Integer>();
    private Set<Integer> failureNodeSet = new HashSet<Integer>();
    /**
     * Status map handed to doIt; handleSuccessAndFailureMessages rebuilds the outgoing
     * DeploymentStatus from it.
     */
    private HashMapStringWrapper hashMapStringWrapper;
    /**
     * Exit value that counts as a successful local finalize in handleClusterSlaveAppSwitch.
     */
    private int appSwitchStatus=0;
      
    public ClusterAppConfigFinalizeActions(LinaCommunicatorInterface linaCommunicator, CcmCommunicatorInterface ccmCommunicator, 
    		AppCommunicatorInterface appCommunicator, BlockingDeque <ResponseTrigger> deque) {
        super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
    }
    
    @Override
    public void doIt(HashMapStringWrapper hashMapWrapper) {
        HelperUtils.clearClusterSuccessAndFailureNodeSets(successNodeSet, failureNodeSet);
        hashMapStringWrapper = hashMapWrapper;
        ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
        // With app sync skipped, nothing is sent to peers and completion is reported at once with
        // code 1, so the status is not marked as a failure.
        if(clusteringDeploymentGlobalVars.isClusterAppSyncSkipped()) {
            logger.info("Skipping sending Slave App Switch since ClusterAppSync is Skipped");
            handleSuccessAndFailureMessages("\n Skipped finalize in Slave/Standby Node's App Config ", 
                    EnumeratedTrigger.CLUSTER_ACTIVE_GOTO_DEPLOYMENT_END_NOTIFICATION_STATE, 1);
            return;
        }
        logger.debug("Sending message to other CDs for appconfig Finalize request with fileName =" + clusteringDeploymentGlobalVars.getFilePathName());
        // The reply does not come back from this call; delivery confirmation and per-node results
        // arrive later through the handlers below.
        getLinaCommunicator().sendClusterAppConfigFinalizeRequest(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getFilePathName(), null, null);
    }
    
    public void handleMessageDeliveryConfirmation(StringPair sp) {
    	String numOfNodes = sp.getFirst();
    	String msgId = sp.getSecond();
        boolean isMsgUnicast = getLinaCommunicator().isMessageUnicast(msgId);
        // Storing the request id here is what lets handlePeerNodeLeaveEvent stop ignoring leave
        // events, since it returns early while getRequestId is null.
        setRequestIdFromMsgDeliveryConfirmation(numOfNodes, msgId);
        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
        deploymentInfo.setNodeCountFromClusterMsgDeliveryMessage(numOfNodes, isMsgUnicast);
        // On a standby or slave, the confirmation only matters when its own finalize failed; that
        // unit then goes to the clean state, otherwise it falls through.
        if(deploymentInfo.getDeploymentMode()==EnumeratedDeploymentModes.HA_STANDBY ||
            deploymentInfo.getDeploymentMode()==EnumeratedDeploymentModes.CLUSTER_SLAVE) {
                if(!ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().isClusterAppFinalizeSuccessOnStandby()) {
                    gotoCleanState();
                    return;
                }   
        }
        if(!isMsgUnicast) {
            // A node count of 1 after a non-unicast send means no peer took the message, so the
            // completion check runs now instead of waiting for replies that cannot come.
            if(deploymentInfo.getNumberOfNodes()==1) {
                logger.trace("Request was not unicast and we failed to deliver message to any slave");
                handleClusterAppFinalizeSuccessAndFailureResponses(String.valueOf(deploymentInfo.getNodeId()));
            }
        }
        return;
    }
    
    public void handleClusterAppConfigFinalizeSuccess(String nodeId) {
        logger.debug("App Config Finalize Success for the standby/slave Node: "  + nodeId);
        // Integer.parseInt throws NumberFormatException for a non-numeric id, and a set drops a
        // duplicate reply.
        successNodeSet.add(Integer.parseInt(nodeId));
        logger.debug("successNodeSet for Cluster App Finalize Responses:" + successNodeSet);        
        handleClusterAppFinalizeSuccessAndFailureResponses(nodeId);
    }
    
    public void handleClusterAppConfigFinalizeFailure(String nodeId) {
        logger.debug("App Config Finalize Failure for the standby/slave Node: "  + nodeId);
        failureNodeSet.add(Integer.parseInt(nodeId));
        logger.debug("FailureNodeSet for Cluster App Finalize Responses:" + failureNodeSet);
        handleClusterAppFinalizeSuccessAndFailureResponses(nodeId);
    }
    
    public void handlePeerNodeLeaveEvent(String nodeId) {
        logger.info("Processing peer node leave event in Finalize State for nodeId:" + nodeId);
        if(getRequestId() == null) {
            logger.trace("Peer node left but we havent received cluster-msg-delivery-confirmation, returning early");
            return;
        }
        EnumeratedDeploymentModes mode = DeploymentInfo.getDeploymentInfo().getDeploymentMode();
        // When this unit is a slave or standby and the departed node is the master, the master is
        // marked absent and the unit goes clean; any other departure only re-runs the completion
        // check.
        if((mode == EnumeratedDeploymentModes.CLUSTER_SLAVE ||
             mode == EnumeratedDeploymentModes.HA_STANDBY) && 
              Integer.parseInt(nodeId) == ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getMasterNodeId().intValue()) {
            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setNoActiveMaster();
            gotoCleanState();
        } else {
            // The departed node is added to neither set, so this finishes only if the two sets
            // already match the slave-node count.
            handleClusterAppFinalizeSuccessAndFailureResponses(nodeId);
        }
    }
        
    public void handleClusterAppFinalizeSuccessAndFailureResponses(String nodeId) {
        // Completion means every expected slave answered; for example with 3 slaves, 2 successes
        // and 1 failure give 3 == 3 and the failure branch reports code 2.
        if((successNodeSet.size() + failureNodeSet.size()) == DeploymentInfo.getDeploymentInfo().getNumberOfSlaveNodes()) {
            if(failureNodeSet.size()>0) {
                handleSuccessAndFailureMessages(" Cluster App/Sensor Config Finalize failure on Standby/Slave Unit Node Id: " + failureNodeSet + 
                        "; It is Catastrophic failure, system is unstable.Please try Re-Initiating Deployment.",
                        EnumeratedTrigger.CLUSTER_ACTIVE_GOTO_DEPLOYMENT_END_NOTIFICATION_STATE, 2);
            } else {
                handleSuccessAndFailureMessages("\n Finalize in Slave/Standby Node's App Config - Success:- Node ID: " + 
                        successNodeSet, EnumeratedTrigger.CLUSTER_ACTIVE_GOTO_DEPLOYMENT_END_NOTIFICATION_STATE, 1);
            }
            // The request stays registered until completion so later replies still match it.
            removeRequestFromMsgMap();            
        }
    }

    public void handleClusterMsgDeliveryFailureMessage(StringPair sp) {
    	String nodeCount = sp.getFirst();
    	String msgId = sp.getSecond();
        removeRequestFromMsgMapOnClusterMsgDeliveryFailure(nodeCount, msgId);
        // Any unit other than HA active or cluster master goes clean; the active or master records
        // the delivered node count and finishes the step with a failure status.
        if( (DeploymentInfo.getDeploymentInfo().getDeploymentMode() != EnumeratedDeploymentModes.HA_ACTIVE) && 
            (DeploymentInfo.getDeploymentInfo().getDeploymentMode() != EnumeratedDeploymentModes.CLUSTER_MASTER)) { 
            logger.error("Cluster Message Delivery Failure; Issue with LINA. HA pair configuration is unstable now");
            gotoCleanState();
        } else {
            logger.error("Cluster Message Delivery failure for clusterAppConfigFinalizeRequestMessage; Slave/Standby Units configs are out of sync with"
                    + " Master/Active device."); 
            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setNodeCountFromMessageDeliveryFailure(Integer.parseInt(nodeCount));
            handleSuccessAndFailureMessages("\n Cluster Message Delivery failure for clusterAppConfigFinalizeRequestMessage; Slave/Standby Units configs are out of sync with"
                    + " Master/Active device; Please try Re-Initiating Deployment", 
                    EnumeratedTrigger.CLUSTER_ACTIVE_GOTO_DEPLOYMENT_END_NOTIFICATION_STATE, 2);
        }
    }    
    
    /**
     * Code 2 marks the status as FAILURE and logs at error level; any other code leaves the
     * received status and logs at debug level.
     */
    public void handleSuccessAndFailureMessages(String message,  EnumeratedTrigger triggerToFire, int code) {
        HelperUtils.clearClusterSuccessAndFailureNodeSets(successNodeSet, failureNodeSet);
        DeploymentStatus deploymentStatusMessage = DeploymentStatus.convertFromMap(hashMapStringWrapper.getMap());
        // The message is appended to the existing log, so earlier steps' text is kept.
        deploymentStatusMessage.setLog(deploymentStatusMessage.getLog() + message);
        if(code == 2) {
            deploymentStatusMessage.setStatus(DeploymentStatus.Status.FAILURE);
            logger.error(message);
        } else {
            logger.debug(message);
        }
        // A fresh map is built for the trigger payload instead of reusing the one held in
        // hashMapStringWrapper.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.putAll(deploymentStatusMessage.convertToMap());
        HashMapStringWrapper wrapper = new HashMapStringWrapper(hashMap); 
        ResponseTrigger trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(triggerToFire), HashMapStringWrapper.class, wrapper);
        insertResponseTriggerIntoQ(trigger);
    }
    
    // For standby/slave device 
    public void handleClusterSlaveAppSwitch(String nodeId) {
        // The outcome is saved in the global vars as well as sent to the master, because
        // handleMessageDeliveryConfirmation later reads it to decide whether this unit must go
        // clean.
        LinuxSystemCommand.CommandResult cmdResult = getAppCommunicator().finalizeAppConfig();
        if(cmdResult.exitValue == appSwitchStatus) {
            logger.debug("SWITCH/FINALIZE App Config - Success for nodeId:"+nodeId);
            getLinaCommunicator().sendClusterSlaveAppConfigFinalizeResponse(true);
            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterAppFinalizeSuccessOnStandby(true);
        } else {
            logger.error("SWITCH/FINALIZE App Config - Failure in standby/slave unit; System is unstable;Please refer"
                    + " policy_deployment.log file for more details;");
            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterAppFinalizeSuccessOnStandby(false);
            getLinaCommunicator().sendClusterSlaveAppConfigFinalizeResponse(false);
        }
    }    

    public void handleEndDeploymentNotificationFromActive(){
        // Only starts the checksum query; the answer is handled in handleChecksumResponse.
        getLinaCommunicator().getCurrentStartupAndRunningChecksum();
    }
    
    public void handleChecksumResponse(HashMapStringWrapper wrapper) {
        // The startup checksum is handled by the inherited handler before the unit returns to the
        // clean state.
        handleStartupCheckSumResponse(wrapper);
        gotoCleanState();
    }

    public void gotoCleanState() {
        insertResponseTriggerIntoQ(HelperUtils.getGotoCleanStateTrigger());
    }

    public void handleHoldTimeoutHoldAbortAndAppSyncTimeoutResponseFromLina(String errorResponseMessage) {
        // Lina hold, abort and app-sync timeout errors go to the end-notification state through a
        // helper-built trigger.
        insertResponseTriggerIntoQ(HelperUtils.gotoEndDeploymentNotificationStateOnLinaHoldFailures(errorResponseMessage));
    }
}
