/*
 * Asks the cluster peer to roll back its application configuration by sending a
 * Cluster-App-Conf-Rollback-Request through the handler registered for that message type, then
 * checking the acknowledgement map. When the peer is not alive, the phase skips the send. A failed
 * or unconfirmed delivery is only logged, so the phase returns false only when an exception
 * escapes the send or the check.
 */
package com.cisco.ngfw.cd.phases.rollback;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.messagehandlers.ClusterAppConfRollbackRequestHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.messages.StartDeployment;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class NotifyLinaRollback extends AbstractDeploymentPhase {

    private static Logger logger = Logger.getLogger(NotifyLinaRollback.class);

    protected StartDeployment startDeploymentMessage = null;

    @Override
    public boolean phaseExecute() {

        boolean isNotifyLinaRollbackSuccess = true;
        try {

            /**
             * checking whether peer is alive or not from deployment context
             */

            if (!DeploymentHelper.checkPeerAliveStatusFromContext(getDeploymentContext())) {
                logger.info("Peer is not alive, hence skipping sending Cluster-App-Conf-Rollback-Request to standby");
                return true;
            }

            /**
             * send msg and read response
             */

            Map<String, Object> clusterAppConfRollbackReqAckMap = null;
            // The handler is taken from the message-type enum and cast to its concrete class to
            // reach sendCommandAndGetResponse.
            ClusterAppConfRollbackRequestHandler appConfRollbackReqMsgHandler = (ClusterAppConfRollbackRequestHandler) CdMessageTypes.CLUSTER_APP_CONF_ROLLBACK_REQUEST
                .getCdMessageHandler();


            clusterAppConfRollbackReqAckMap = appConfRollbackReqMsgHandler.sendCommandAndGetResponse(deploymentContext, Constants.DEFAULT_CMD_TIMEOUT);

            // Delivery counts as confirmed only when a map came back, it has no error entry, and
            // its ClusterMsgDeliveryConfirmationStatus equals 1. If the map has no status entry,
            // unboxing throws, and the catch below makes the result false.
            if (clusterAppConfRollbackReqAckMap == null || clusterAppConfRollbackReqAckMap.get("error") != null ||
                ((Integer) clusterAppConfRollbackReqAckMap.get("ClusterMsgDeliveryConfirmationStatus"))
                    .intValue() != 1) {

                logger.error("Failed to send Cluster-App-Conf-Rollback-Request");

            }
        } catch (Exception e) {
            isNotifyLinaRollbackSuccess = false;
            logger.error("Error while sending Cluster-App-Conf-Rollback-Request ", e);
        }

        return isNotifyLinaRollbackSuccess;
    }

    @Override
    public void onError(String error, DeploymentContext context) {
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        logger.error("Notify lina Rollback flow failed - Catastrophic Failure. Attempt Deploy again");
        return null;
    }
}
