/*
 * Sends cluster control messages to peer units when a deployment fails or must be rolled back,
 * reporting the outcome as a boolean. Three methods fetch a handler from CdMessageTypes and send
 * the DeploymentContext with DEFAULT_CMD_TIMEOUT. They treat a null acknowledgement map, an
 * "error" entry, or a ClusterMsgDeliveryConfirmationStatus other than 1 as a failed delivery. The
 * other two methods delegate to DeploymentHelper. Every method catches exceptions and returns
 * false for them. Both rollback requests skip sending and report success when the peer is not
 * alive.
 */
package com.cisco.ngfw.cd.utility;

import com.cisco.ngfw.cd.messagehandlers.ClusterAppConfGenericRespHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterAppConfRollbackRequestHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterSspRollbackRequestHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.messages.DeploymentStatus;

import java.util.Map;

import org.apache.log4j.Logger;

public class MessageHelper {

    private static Logger logger = Logger.getLogger(MessageHelper.class);

    /**
     * Returns false for a failed delivery or an exception, and also records the failure in the
     * context's DeploymentStatus log.
     */
    public static boolean sendClusterAppConfRollbackRequest(DeploymentContext deploymentContext) {
        boolean isSendMessageSuccess = true;

        try {
            // With no live peer there is nothing to send, so the method returns the initial true.
            if (!DeploymentHelper.checkPeerAliveStatusFromContext(deploymentContext)) {
                logger.info("Peer is not alive, hence skipping Cluster-App-Conf-Rollback-Request to standby");
                return isSendMessageSuccess;
            }
            Map<String, Object> clusterAppConfRollbackReqAckMap = null;
            ClusterAppConfRollbackRequestHandler appConfRollbackReqMsgHandler =
                    (ClusterAppConfRollbackRequestHandler) CdMessageTypes.CLUSTER_APP_CONF_ROLLBACK_REQUEST
                            .getCdMessageHandler();
            clusterAppConfRollbackReqAckMap =
                    appConfRollbackReqMsgHandler.sendCommandAndGetResponse(deploymentContext, Constants.DEFAULT_CMD_TIMEOUT);
            // If the status entry is missing, the (int) cast unboxes null and throws; the catch
            // then returns false.
            if (clusterAppConfRollbackReqAckMap == null || clusterAppConfRollbackReqAckMap.get("error") != null
                    || (int) clusterAppConfRollbackReqAckMap.get("ClusterMsgDeliveryConfirmationStatus") != 1) {
                logger.error("Failed to send Cluster-App-Conf-Rollback-Request");
                isSendMessageSuccess = false;
                // Appending to the context's DeploymentStatus makes the undelivered rollback
                // visible in that status log, not just in this logger.
                DeploymentStatus deploymentStatus = deploymentContext.getDeploymentStatusMsg();
                deploymentStatus
                        .appendLog("Cluster Message Delivery Confirmation Failed; Rollback Request was not successfully sent to Standby/Slave units. System will be unstable");

            }
        } catch (Exception e) {
            isSendMessageSuccess = false;
            logger.error("Error while sending Cluster-App-Conf-Rollback-Request ", e);
        }
        return isSendMessageSuccess;
    }

    /**
     * Delegates with status value 2, the text "Failure in Standby/Slave" and false. It returns
     * false only if that call throws.
     */
    public static boolean sendClusterAppConfApplyResponse(DeploymentContext deploymentContext) {
        boolean isSendMessageSuccess = true;

        try {

            DeploymentHelper.sendClusterAppConfApplyResponse(deploymentContext, 2,
                    "Failure in Standby/Slave", false);

        } catch (Exception e) {
            isSendMessageSuccess = false;
            logger.error("Error while sending Cluster-App-Conf-Apply-Response ", e);

        }
        return isSendMessageSuccess;
    }

    /**
     * Sends a failed status with an empty first argument through
     * DeploymentHelper.sendFailedStatusToOtherCD. It returns false only on an exception.
     */
    public static boolean sendClusterAppConfApplyStatus(DeploymentContext deploymentContext) {
        boolean isSendMessageSuccess = true;

        try {

            DeploymentHelper.sendFailedStatusToOtherCD("", deploymentContext);

        } catch (Exception e) {
            logger.error("Error while sending Cluster-App-Conf-Apply-status due to  ", e);
            isSendMessageSuccess = false;
        }
        return isSendMessageSuccess;
    }

    /**
     * Sends through the CLUSTER_APP_UNARCHIVE_RESPONSE handler. A negative acknowledgement is only
     * logged and the result stays true; only exceptions, including a missing status entry, make it
     * false.
     */
    public static boolean sendClusterAppUnarchiveResponse(DeploymentContext deploymentContext) {
        boolean isSendMessageSuccess = true;

        try {

            Map<String, Object> clusterAppConfApplyStatusAckMap = null;
            ClusterAppConfGenericRespHandler appConfRollbackReqMsgHandler =
                    (ClusterAppConfGenericRespHandler) CdMessageTypes.CLUSTER_APP_UNARCHIVE_RESPONSE.getCdMessageHandler();
            clusterAppConfApplyStatusAckMap =
                    appConfRollbackReqMsgHandler.sendCommandAndGetResponse(deploymentContext, Constants.DEFAULT_CMD_TIMEOUT);
            if (clusterAppConfApplyStatusAckMap == null || clusterAppConfApplyStatusAckMap.get("error") != null
                    || (int) clusterAppConfApplyStatusAckMap.get("ClusterMsgDeliveryConfirmationStatus") != 1) {
                logger.error("Failed to send Cluster-App-Conf-Apply-Response");
            }

        } catch (Exception e) {
            logger.error("Error while sending Cluster-App-unarchive-response due to  ", e);
            isSendMessageSuccess = false;
        }
        return isSendMessageSuccess;
    }

    /**
     * Follows the same steps as the app-conf rollback request. A negative acknowledgement is only
     * logged, leaving the result true and the DeploymentStatus untouched.
     */
    public static boolean sendClusterSspRollbackRequest(DeploymentContext deploymentContext) {
        boolean isSendMessageSuccess = true;

        try {
            if (!DeploymentHelper.checkPeerAliveStatusFromContext(deploymentContext)) {
                logger.info("Peer is not alive, hence skipping Cluster-Ssp-Rollback-Request to standby");
                return isSendMessageSuccess;
            }
            logger.info("Trying to send sendClusterSspRollbackRequest");
            Map<String, Object> clusterSspRollbackReqAckMap = null;
            ClusterSspRollbackRequestHandler sspRollbackReqMsgHandler =
                    (ClusterSspRollbackRequestHandler) CdMessageTypes.CLUSTER_SSP_ROLLBACK_REQUEST.getCdMessageHandler();
            clusterSspRollbackReqAckMap =
                    sspRollbackReqMsgHandler.sendCommandAndGetResponse(deploymentContext, Constants.DEFAULT_CMD_TIMEOUT);
            if (clusterSspRollbackReqAckMap == null || clusterSspRollbackReqAckMap.get("error") != null
                    || (int) clusterSspRollbackReqAckMap.get("ClusterMsgDeliveryConfirmationStatus") != 1) {
                logger.error("Failed to send Cluster-Ssp-Rollback-Request");
            }

        } catch (Exception e) {
            isSendMessageSuccess = false;
            logger.error("Error while sending Cluster-Ssp-Rollback-Request ", e);

        }
        return isSendMessageSuccess;
    }

    /**
     * The only method here whose result depends on the acknowledgement alone: it returns true only
     * for a map with no "error" entry and a confirmation status of 1.
     */
    public static boolean sendClusterSspDeployResponseForFailure(DeploymentContext deploymentContext) {
        boolean isSendMessageSuccess = true;

        try {
            Map<String, Object> clusterAppConfApplyReqAckMap = null;

            logger.debug("Trying to send Cluster-Ssp-Deploy-Responserequest to peer CD");
            // The status and message type go into the context before the send, because the context
            // and the timeout are the only inputs given to the generic response handler.
            deploymentContext.put("DC_CLUSTERING_MESSAGE_STATUS", 2);
            deploymentContext.put("DC_CLUSTERING_MESSAGE_TYPE", "Cluster-Ssp-Deploy-Response");

            ClusterAppConfGenericRespHandler appConfApplyRespMsgHandler =
                    (ClusterAppConfGenericRespHandler) CdMessageTypes.CLUSTER_GENERIC_RESPONSE.getCdMessageHandler();
            clusterAppConfApplyReqAckMap =
                    appConfApplyRespMsgHandler.sendCommandAndGetResponse(deploymentContext, Constants.DEFAULT_CMD_TIMEOUT);
            // A positive acknowledgement returns early; every other outcome falls through to the
            // failure path.
            if (clusterAppConfApplyReqAckMap != null && clusterAppConfApplyReqAckMap.get("error") == null
                    && (int) clusterAppConfApplyReqAckMap.get("ClusterMsgDeliveryConfirmationStatus") == 1) {
                return isSendMessageSuccess;
            }
            logger.error("Failed to send Cluster-Ssp deploy response");
            isSendMessageSuccess = false;

        } catch (Exception e) {
            isSendMessageSuccess = false;
            logger.error("Error while sending Cluster-Ssp-Deploy-Response ", e);

        }

        return isSendMessageSuccess;
    }

}
