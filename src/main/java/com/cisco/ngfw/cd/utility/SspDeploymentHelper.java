/*
 * Turns a cluster deploy response into a recorded outcome on a deployment context. The message
 * content is unmarshalled into a ClusteringMessage, its status is checked, and the status and any
 * failure reason are stored under fixed context keys.
 */
package com.cisco.ngfw.cd.utility;

import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;

import org.apache.log4j.Logger;

public class SspDeploymentHelper {

    private static Logger logger = Logger.getLogger(SspDeploymentHelper.class);

    /**
     * Returns true on error, not on success. Status 2 returns true but still records its status
     * and reason; any status other than 1 or 2 returns true before the context is touched.
     */
    public static boolean processClusterDeployResponse(MessageType msg, DeploymentContext context) {
        logger.info("Handling Cluster Ssp Deploy Status : " + msg.getName());

        boolean isError = false;
        ClusteringMessage responseMessage = null;
        try {
            DeploymentHelper.addClusterTagifNotpresent(msg);
            responseMessage = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(msg.getContent(), ClusteringMessage.class);
            if (responseMessage.getStatus() != 1) {
                isError = true;
                if (responseMessage.getStatus() != 2) {
                    logger.error("Bounds for " + msg.getName() + " were not metStatus:[" + responseMessage.getStatus()
                            + "]");
                    return isError;
                }
            }
            // Checked after the status bounds, so an out-of-range status with a null context logs
            // only the bounds error.
            if (null == context) {
                isError = true;
                logger.error("Failed to read DeploymentContext from DB");
                return isError;
            }
            markProcessedStatusInContext(context, msg, "DC_ClusterSspDeployResponseStatus",
                    responseMessage.getStatus(), responseMessage.getStatusReason());
        } catch (Exception ex) {
            logger.error("Exception while processing processClusterDeployResponse", ex);
            isError = true;
        }
        return isError;
    }

    public static void markProcessedStatusInContext(DeploymentContext context, MessageType msg, String key,
            int status, String failureReason) {
        context.put(key, status);
        String statusMsg = (status == 1) ? "SUCCESS" : "FAILURE";
        logger.debug("Processed msg:" + msg.getName() + " status:" + statusMsg);
        // Only a non-success status with a non-null reason writes the failure message key, and a
        // later success does not remove a message written earlier.
        if (status != 1 && failureReason != null) {
            context.put("DC_ClusterSspDeployFailureMsg", failureReason);
        }
    }
}
