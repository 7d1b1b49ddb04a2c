/*
 * Waits on the shared ClusteringResponseAggregator for responses keyed
 * "Cluster-App-Conf-Rollback-Response", then reads the success and failure node maps. It adds
 * details of slaves that stayed silent to the deployment status. canPhaseProcessEvent accepts only
 * messages with that same name. In phaseExecute only an interrupted wait sets isError, so slaves
 * that report a failed rollback do not change the result.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.ClusteringResponseAggregator;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MasterWaitAppConfigRollbackResponse extends WaitRemoteConfigApply{

  private static final Logger logger = Logger.getLogger(MasterWaitAppConfigRollbackResponse.class);
  private boolean isError = false;
  private Map<Integer, ClusteringMessage> successClusterAppConfRollbackResponseNodes = null;
  private Map<Integer, ClusteringMessage> failureClusterAppConfRollbackResponseNodes = null;

  /**
   * Empty: the reported error and context are not acted on.
   */
  public void onError(String error, DeploymentContext context) {

  }

  @Override
  public boolean phaseExecute() {
    logger.info("MasterWaitAppConfigRollbackResponse Phase - Enters waiting state, to process Cluster-App-Conf-Rollback-Response from slave nodes");
    try {
      // The maps are read only after this returns, so they hold what the aggregator gathered for
      // this key.
      ClusteringResponseAggregator.getInstance().waitForAllResponses("Cluster-App-Conf-Rollback-Response");
      successClusterAppConfRollbackResponseNodes = ClusteringResponseAggregator.getInstance().getSuccessNodeMessages("Cluster-App-Conf-Rollback-Response");
      failureClusterAppConfRollbackResponseNodes = ClusteringResponseAggregator.getInstance().getFailureNodeMessages("Cluster-App-Conf-Rollback-Response");
      
      int numOfNodesNotResponded = ClusteringResponseAggregator.getInstance().getNumOfNodesNotResponded("Cluster-App-Conf-Rollback-Response");
      // A positive count adds the silent slaves' details to the status and nothing else; the phase
      // still succeeds.
      if(numOfNodesNotResponded > 0) {
        logger.info("Num of slave nodes not responded with ClusterAppConfRollbackResponse in MasterWaitAppConfigRollbackResponse = " + numOfNodesNotResponded);
        DeploymentHelper.appendDetailsOfNonRespondingSlavesToDeploymentStatus(successClusterAppConfRollbackResponseNodes, failureClusterAppConfRollbackResponseNodes, deploymentContext);
      }
    } catch (InterruptedException e) {
      // This is the only path here that makes phaseExecute return false.
      isError = true;
      logger.error("MasterWaitAppConfigRollbackResponse Phase is interrupted", e);
    }
    logger.info("MasterWaitAppConfigRollbackResponse Phase - Out of the waiting state");
    
    logger.info("MasterWaitAppConfigRollbackResponse Phase is stopping.");

    if (isError) {
      logger.error("MasterWaitAppConfigRollbackResponse Phase is notified with an error");
    } else {
      logger.info("MasterWaitAppConfigRollbackResponse Phase is notified without any error. Send AppSyncDone to Lina");
    }
    return !isError;
    
    
  }
  
  public boolean canPhaseProcessEvent(MessageType msg){
    // Case is ignored, so "cluster-app-conf-rollback-response" is accepted too; every other name
    // gives false.
    if(msg.getName().equalsIgnoreCase("Cluster-App-Conf-Rollback-Response"))
        return true;
    return false;
}

  public Map<String, List<Phase>> getRollbackPhases(DeploymentContext ctx) {
    // Null means a failure of this phase brings no further rollback phases.
    logger.info("There is no rollback for rollback failure.");
    return null;
  }

  
}
