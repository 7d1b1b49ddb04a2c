/*
 * Runs the active finalize steps, then blocks until the cluster response aggregator has every
 * Cluster-App-Conf-Finalize-Response from the other nodes. A success status is sent before
 * finalizing, and the lina archive path is stored in the context under DC_LINA_ARCHIVE_PATH. Nodes
 * that did not respond are appended to the deployment status, and node failures are only logged.
 * Only an interrupted wait makes the phase return false, and no rollback phases are supplied.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.ClusteringResponseAggregator;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.messages.ClusteringMessage;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MasterFinalize extends ActiveFinalize {

    private static Logger logger = Logger.getLogger(MasterFinalize.class);
    /**
     * Hold the last success and failure response maps, keyed by node, read from the aggregator
     * after the wait.
     */
    private Map<Integer, ClusteringMessage> successClusterAppConfFinalizeResponseNodes = null;
    private Map<Integer, ClusteringMessage> failureClusterAppConfFinalizeResponseNodes = null;

    @Override
    public boolean phaseExecute() {

        boolean isError = false;
        DeploymentContext context = getDeploymentContext();
        sendSuccessDeploymentStatusBeforeFinalize();
        executeFinalize(deploymentContext);
        // The path is DEPLOY_PREFIX and ARCHIVE_NAME joined with no separator added here.
        context.put("DC_LINA_ARCHIVE_PATH", Constants.DEPLOY_PREFIX + Constants.ARCHIVE_NAME);

        logger.info("MasterFinalize Phase - Going into an infinite wait, to process Cluster-App-Conf-Finalize-Response from slave nodes");
        try {
            // No timeout is passed here, so the phase thread stays blocked until the aggregator
            // reports all responses or the thread is interrupted.
            ClusteringResponseAggregator.getInstance().waitForAllResponses("Cluster-App-Conf-Finalize-Response");
            successClusterAppConfFinalizeResponseNodes = ClusteringResponseAggregator.getInstance().getSuccessNodeMessages("Cluster-App-Conf-Finalize-Response");
            failureClusterAppConfFinalizeResponseNodes =ClusteringResponseAggregator.getInstance().getFailureNodeMessages("Cluster-App-Conf-Finalize-Response");
            logger.info("successClusterAppConfFinalizeResponseNodes = "+successClusterAppConfFinalizeResponseNodes.keySet().toString());
            logger.info("failureClusterAppConfFinalizeResponseNodes = "+failureClusterAppConfFinalizeResponseNodes.keySet().toString());

            int numOfNodesNotResponded = ClusteringResponseAggregator.getInstance().getNumOfNodesNotResponded("Cluster-App-Conf-Finalize-Response");
            // Missing responses are checked first, so when some nodes stay silent the failure map
            // is not logged on its own even if it is not empty; failures alone lead only to an
            // error log.
            if(numOfNodesNotResponded>0)
            {
                logger.info("Num of slave nodes not responded with ClusterAppConfFinalizeResponse in MasterFinalize = "+numOfNodesNotResponded);
                DeploymentHelper.appendDetailsOfNonRespondingSlavesToDeploymentStatus(successClusterAppConfFinalizeResponseNodes, failureClusterAppConfFinalizeResponseNodes, deploymentContext);
            }
            else if(failureClusterAppConfFinalizeResponseNodes.keySet().size() > 0 )
            {
                logger.error("Finalize failed on a few slave Nodes");
            }
            else
            {
                logger.debug("Finalize succeeded on all slave nodes (or) there are no slave nodes");
            }
        } catch (InterruptedException e) {
            logger.error("MasterFinalize phase interrupted", e);
            isError = true;
        }

        logger.info("MasterFinalize Phase - Out of the infinite wait");
        logger.info("MasterFinalize Phase is stopping.");
        if (isError) {
            logger.error("MasterFinalize Phase is notified with an error");
        } else {
            logger.info("MasterFinalize Phase is notified without any error. Send AppSyncDone to Lina");
        }
        // Failed or missing node responses do not change this result; only InterruptedException
        // sets isError.
        return (!isError);
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context)
    {
        return null;
    }

}
