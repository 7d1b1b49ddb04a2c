/*
 * Waits on the shared ClusteringResponseAggregator for "Cluster-App-Conf-Apply-Response" messages,
 * then acts on the success and failure node maps according to the deployment type. For an app sync
 * process it sends AppSyncDone, adding failure details when a Lina event failed, when no node
 * succeeded or when some node failed. For other types it first records silent slaves. It then
 * either requests a cluster-wide rollback when every responder failed or, for each failed node,
 * sends end-config-sequence and an expulsion request. Failure outcomes and caught exceptions set
 * isError, and getRollbackPhases picks a rollback set by deployment type.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.Exceptions.TimeoutException;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.database.NodeDetailsDBHandler;
import com.cisco.ngfw.cd.messagehandlers.CdMessageHandler;
import com.cisco.ngfw.cd.messagehandlers.EndConfigSequenceCommandHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.utility.ClusteringResponseAggregator;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;
import com.cisco.ngfw.cd.utility.NodeDetails;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class MasterWaitRemoteConfigApply extends WaitRemoteConfigApply
{
  private static final Logger logger = Logger.getLogger(MasterWaitRemoteConfigApply.class);
  /**
   * Set by failure paths in phaseExecute and in sendAppSyncDoneMsg; phaseExecute returns its
   * negation.
   */
  private boolean isError = false;

  public static final String LINA_CONFIGURATION_REQ_MESSAGE = "CONFIG_XML_REQUEST";
  /**
   * Filled after the wait; sendAppSyncDoneMsg reads the failure map, so it must run only after
   * phaseExecute has set it.
   */
  private Map<Integer, ClusteringMessage> successClusterAppConfApplyResponseNodes = null;
  private Map<Integer, ClusteringMessage> failureClusterResponseNodes = null;
  /**
   * Read once when the class loads, defaulting to 3 and 60; phaseExecute adds a per-node offset to
   * the wait time.
   */
  private static final int nodeRejoinRetryCount = NgfwMgrPropUtil.getInt("slave_node_rejoin_retry_count",3);
  private static final int nodeRejoinRetryWaitTime = NgfwMgrPropUtil.getInt("slave_node_rejoin_retry_wait_time",60);
  
  public MasterWaitRemoteConfigApply()
  {
    super();
  }

  @Override
  public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context)
  {
    
    // App sync also sets the deployment status to FAILURE before picking the default master set;
    // the other two branches only pick a set.
    if(context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
      context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
      return DeploymentHelper.getRollbackPhases(context, "DEFAULT_MASTER_ROLLBACK");
    } else if(EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT == context.getDeploymentType()){
      return DeploymentHelper.getRollbackPhases(context, "MASTER_LINA_ONLY_FILE_ROLLBACK");
    } else {
      return DeploymentHelper.getRollbackPhases(context, "MASTER_LINA_FILE_COPY_ROLLBACK");
    }
  }
  
  public boolean phaseExecute()
  {
    logger.info("MasterWaitRemoteConfigApply Phase - Going into an infinite wait, to process Cluster-App-Conf-Apply-Response from slave nodes");
    try {

      // Blocks in the aggregator; an interrupt jumps to the catch that sets isError and skips all
      // sends below.
      ClusteringResponseAggregator.getInstance().waitForAllResponses("Cluster-App-Conf-Apply-Response");
      successClusterAppConfApplyResponseNodes = ClusteringResponseAggregator.getInstance().getSuccessNodeMessages("Cluster-App-Conf-Apply-Response");
      failureClusterResponseNodes = ClusteringResponseAggregator.getInstance().getFailureNodeMessages("Cluster-App-Conf-Apply-Response");
      
      logger.info("successClusterAppConfApplyResponseNodes = "+ successClusterAppConfApplyResponseNodes.keySet().toString());
      logger.info("failureClusterAppConfApplyResponseNodes = "+ failureClusterResponseNodes.keySet().toString());      
      
      // The checks run in order: a Lina event failure wins over an empty success map, and only
      // when neither holds does sendAppSyncDoneMsg decide from the failure map.
      if(deploymentContext.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS){
        if(deploymentContext.isLinaEventFailure()){
          isError = true;
          DeploymentHelper.sendAppSyncDoneWithFailure(deploymentContext, "App sync failed due to cluster state change");
        }else if(successClusterAppConfApplyResponseNodes.isEmpty()) {
          isError = true;
          DeploymentHelper.sendAppSyncDoneWithFailure(deploymentContext, "Failed to receive response from peer");
        }else{
          sendAppSyncDoneMsg();
        }
      }else{
        int numOfNodesNotResponded = ClusteringResponseAggregator.getInstance().getNumOfNodesNotResponded("Cluster-App-Conf-Apply-Response");
        // When some slaves stayed silent, their details go into the status; the slaves that
        // answered with a failure are still handled below.
        if(numOfNodesNotResponded > 0 ) {
          logger.info("Num of slave nodes not responded with ClusterAppConfApplyResponse in MasterWaitRemoteConfigApply = " + numOfNodesNotResponded);
          DeploymentHelper.appendDetailsOfNonRespondingSlavesToDeploymentStatus(successClusterAppConfApplyResponseNodes, failureClusterResponseNodes, deploymentContext);
        }
        // if all slave nodes have failed for a deployment, rollback will be done for all the nodes
        if(successClusterAppConfApplyResponseNodes.keySet().size() == 0  && failureClusterResponseNodes.keySet().size() > 0){
          // Example: success {} and failure {2} means every responder failed, so rollback
          // parameters are set and a rollback request is sent; success {} and failure {} goes to
          // the else branch and expels nobody.
          logger.debug("Rollback will be done on all the nodes, since deployment failed on all slave nodes.");
          isError = true;
          // The parameters are set before the request goes out, using the same message name the
          // rollback wait phase listens for.
          DeploymentHelper.updateRollbackParamsWithMessage(getDeploymentContext(), "Cluster-App-Conf-Rollback-Request");
          MessageHelper.sendClusterAppConfRollbackRequest(getDeploymentContext());
        }else {
          /*
           * Expel each slave that failed the deployment while other nodes succeeded.
           */
          Set<Integer> failedNodeIds = failureClusterResponseNodes.keySet();
          // Also reached when every node succeeded; an empty failure set makes the loop a no-op.
          DeploymentContext context = getDeploymentContext();
          for(int failedNodeId : failedNodeIds)
          {
            int nodeId = failedNodeId;
            // Fetched first because its node name is needed for the expulsion request below.
            NodeDetails nodeDetails =  NodeDetailsDBHandler.getInstance().fetchNodeDetailsById(nodeId);
            
            // Aims the end-config-sequence command at the failed node; the key is overwritten with
            // 254 before the expulsion request.
            context.put("DC_PEER_NODE_ID", nodeId);
            //Retry configuration for slave node_rejoin
            deploymentContext.setNodeRejoinRetryCount(nodeRejoinRetryCount);
            // Example: the default 60 and node id 3 give 60 + 2*3 = 66, so each node gets its own
            // wait time.
            deploymentContext.setNodeRejoinRetryWaitTime(nodeRejoinRetryWaitTime + (2*nodeId));
            
            EndConfigSequenceCommandHandler endConfigSeqMsgHandler = (EndConfigSequenceCommandHandler) CdMessageTypes.END_CONFIG_SEQUENCE_COMMAND.getCdMessageHandler();
            Map<String, Object> responseMap = endConfigSeqMsgHandler.sendCommandAndGetResponse(context, Constants.DEFAULT_CMD_TIMEOUT);
            // A null map, an error entry or a delivery status other than 1 is only logged; the
            // expulsion below still happens.
            if(responseMap == null || responseMap.get("error") != null || ((Integer)responseMap.get("ClusterMsgDeliveryConfirmationStatus")).intValue() != 1){
              logger.error("Failed to send end-config-sequence to node="+ nodeId +". Node will not rejoin cluster automatically, once it is kicked out");
            }
          
            context.put("DC_PEER_NODE_ID", 254);
            String unitName = nodeDetails.getNodeName();
            
            MessageType message = DeploymentHelper.createNodeExpulsionRequest(unitName);
            // The expulsion message reaches the configuration handler through the CONFIG_XML
            // context entry.
            context.put("CONFIG_XML", message);
            CdMessageHandler cdMessageHandler = CdMessageTypes.LINA_CONFIGURATION_REQ_MESSAGE.getCdMessageHandler();
            // The response is discarded, so an expulsion that does not take effect leaves isError
            // unchanged.
            cdMessageHandler.sendCommandAndGetResponse(context, -1);
          }

        }
      }
    } catch (InterruptedException e) {
      logger.error("MasterWaitRemoteConfigApply Phase is interrupted",e);
      isError = true;
    }catch(MessageHandlerException e){
      logger.error("MessageHandlerException in MasterWaitRemoteConfigApply Phase",e);
      isError = true;
    }catch(TimeoutException e){
      isError = true;
      logger.error("TimeoutException in MasterWaitRemoteConfigApply Phase",e);
    }
    catch(Exception e){
      // Catches everything else, including runtime exceptions from the loop, so any thrown
      // exception ends in a false result.
      isError = true;
      logger.error("Exception in MasterWaitRemoteConfigApply Phase",e);
    }
    logger.info("MasterWaitRemoteConfigApply Phase - Out of the infinite wait");
    
    logger.info("MasterWaitRemoteConfigApply Phase is stopping.");

    if (isError) {
      logger.error("MasterWaitRemoteConfigApply Phase is notified with an error");
    } else {
      logger.info("MasterWaitRemoteConfigApply Phase is notified without any error. Send AppSyncDone to Lina");
      
    }
    return !isError;

  }
  
  private void sendAppSyncDoneMsg(){
    
      // Stores 1 when no node failed; otherwise it stores 2, takes the reason from the first
      // failure entry the map yields, and marks the phase as failed.
      if(failureClusterResponseNodes.isEmpty()) {
        logger.debug("No failure nodes during appSync");
        deploymentContext.put("DC_APP_CONF_APPLY_RESPONSE_STATUS", 1);
      }
      else {
        String failureReason = failureClusterResponseNodes.values().iterator().next().getStatusReason();
        logger.debug("Failure node found during appSync. Received an App Config Failure msg = " + failureReason);
        isError = true;
        deploymentContext.put("DC_APP_CONF_APPLY_RESPONSE_STATUS", 2);
        deploymentContext.put("DC_APP_CONF_FAILURE_MSG", failureReason);
         
      }
      // AppSyncDone is sent in both cases; the CLUSTER_APP_SYNC_DONE_SENT marker is stored only
      // after the send returns without throwing.
      DeploymentHelper.sendAppSyncDoneMsg(deploymentContext);
      deploymentContext.put("CLUSTER_APP_SYNC_DONE_SENT", "CLUSTER_APP_SYNC_DONE_SENT");
  }
}
