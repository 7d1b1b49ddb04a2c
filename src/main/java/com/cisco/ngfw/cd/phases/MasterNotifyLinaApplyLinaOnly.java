/*
 * Sends a finalize request through the handler registered for CLUSTER_APP_CONF_FINALIZE_REQUEST,
 * then waits on the shared ClusteringResponseAggregator for responses keyed
 * "Cluster-App-Conf-Finalize-Response". After the wait it reads the success and failure node maps
 * and logs their node ids. It then adds details of slaves that did not respond to the deployment
 * status. The phase result is the negation of isError, and getRollbackPhases returns null.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.messagehandlers.ClusterAppConfFinalizeRequestHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.utility.ClusteringResponseAggregator;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.messages.ClusteringMessage;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MasterNotifyLinaApplyLinaOnly extends NotifyLinaApplyLinaOnly
{
  private static Logger logger = Logger.getLogger(MasterNotifyLinaApplyLinaOnly.class);
  /**
   * phaseExecute returns its negation, so this flag decides the phase result once the wait has
   * finished.
   */
  private boolean isError = false;
  /**
   * Node id to message maps taken from the aggregator after the wait; they stay null until
   * phaseExecute reaches that step.
   */
  private Map<Integer, ClusteringMessage> successClusterAppConfFinalizeResponseNodes = null;
  private Map<Integer, ClusteringMessage> failureClusterAppConfFinalizeResponseNodes = null;

  public MasterNotifyLinaApplyLinaOnly()
  {
    super();
  }
  
  public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context)
  {
    return null;
  }

  @Override
  public boolean phaseExecute() {
    
    try {
      logger.info("Notifying the LinaApply Status to Slave Node..");
      ClusterAppConfFinalizeRequestHandler clusterAppConfFinalizeRequestHandler = (ClusterAppConfFinalizeRequestHandler) 
          CdMessageTypes.CLUSTER_APP_CONF_FINALIZE_REQUEST.getCdMessageHandler();
      // Any exception from the send ends the phase with false at once, so no wait for responses
      // takes place.
      clusterAppConfFinalizeRequestHandler.sendCommandAndGetResponse(this.getDeploymentContext(), Constants.DEFAULT_CMD_TIMEOUT);
     
      
    } catch (Exception e) {
      logger.error("Exception while sending finalize request to standby" + e);
      return false;
    }
     
    logger.info("MasterNotifyLinaApplyLinaOnly Phase - Going into an infinite wait, to process Cluster-App-Conf-Finalize-Response from slave nodes");
    
     try {
         // Blocks until the aggregator returns; an interrupt skips the map reads and the
         // non-responder report below.
         ClusteringResponseAggregator.getInstance().waitForAllResponses("Cluster-App-Conf-Finalize-Response");
         successClusterAppConfFinalizeResponseNodes = ClusteringResponseAggregator.getInstance().getSuccessNodeMessages("Cluster-App-Conf-Finalize-Response");
         failureClusterAppConfFinalizeResponseNodes = ClusteringResponseAggregator.getInstance().getFailureNodeMessages("Cluster-App-Conf-Finalize-Response");
         
         logger.info("successClusterAppConfFinalizeResponseNodes = "+ successClusterAppConfFinalizeResponseNodes.keySet().toString());
         logger.info("failureClusterAppConfFinalizeResponseNodes = "+ failureClusterAppConfFinalizeResponseNodes.keySet().toString());
         
           int numOfNodesNotResponded = ClusteringResponseAggregator.getInstance().getNumOfNodesNotResponded("Cluster-App-Conf-Finalize-Response");
           // Only a positive count updates the status; both maps go to the helper together with
           // the context.
           if(numOfNodesNotResponded > 0) {
             logger.info("Num of slave nodes not responded with ClusterAppConfFinalizeResponse in MasterNotifyLinaApplyLinaOnly = " + numOfNodesNotResponded);
             DeploymentHelper.appendDetailsOfNonRespondingSlavesToDeploymentStatus(successClusterAppConfFinalizeResponseNodes, failureClusterAppConfFinalizeResponseNodes, deploymentContext);
           }
     } catch(InterruptedException e) {
         // The interrupt is only logged, and the phase goes on to the final logging and result
         // without changing isError.
         logger.error("MasterNotifyLinaApplyLinaOnly Phase is interrupted");
     }
     logger.info("MasterNotifyLinaApplyLinaOnly Phase - Out of the infinite wait");
     
     logger.info("MasterNotifyLinaApplyLinaOnly Phase is stopping.");
 
     if (isError) {
       logger.error("MasterNotifyLinaApplyLinaOnly Phase is notified with an error");
     } else {
       logger.info("MasterNotifyLinaApplyLinaOnly Phase is notified without any error. Send AppSyncDone to Lina");
     }
     return !isError;

  }

}
