/*
 * Builds the cluster hold or release request for this node and turns its reply into a response map
 * for the deployment flow. formCommandRequestFromContext reads the hold type and an optional
 * app-sync timeout from the context, and addresses the request to client 0 on the local node.
 * populateAndReturnResponseMap restores the clustering tag, unmarshals the reply, and checks its
 * status and type in a fixed order. A failed check puts an "error" entry in the map and, for a
 * DeploymentContext, marks the deployment status FAILURE. Only a fully valid reply yields the two
 * ClusterStateHold entries.
 */
package com.cisco.ngfw.cd.messagehandlers;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.utility.Context;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.configdispatcher.communicators.CcmCommunicatorImpl;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Message handler to be used during deployment.
 * This handler would be invoked to put other units on the cluster on hold.
 *
 */
public class ClusterHoldReqCommandHandler extends AbstractCdMessageHandler {

    /**
     * Logger to log information/error messages.
     */
    private static Logger logger = Logger.getLogger(ClusterHoldReqCommandHandler.class);

    @Override
    public void handle(MessageType message) {

        // Incoming messages are not processed here; they are passed on to the CCM communicator's
        // shared message router.
        CcmCommunicatorImpl.getInstance()
                .getMsgRouter()
                .handle(message);
    }

    @Override
    protected Map<String, Object> populateAndReturnResponseMap(Context context, MessageType response)
        throws MessageHandlerException
    {
        Map<String, Object> responseMap = new HashMap<>();
        // The reply arrives without its outer clustering element, so that element is added back
        // before JiBX unmarshals it into a ClusteringMessage. The tagged string also replaces the
        // response's content.
        response
                .setContent(StringUtils.addClusteringTag(response.getContent()));
        ClusteringMessage responseMessage = (ClusteringMessage) JibxXMLUtility
                .unmarshallMessage(response.getContent(), ClusteringMessage.class);

        logger.debug(StringUtils
                .getPrintableClusteringMessage(responseMessage,
                "Cluster hold response received : "));


        String errorMsg = "";
        // The checks run in order and the first match wins: the exact status-50 string, then a
        // status outside 1..50, then a type other than 1 or 2, then a status other than 1. For
        // example, status 0 with type 2 is reported as a bounds failure and never as a hold
        // failure.
        if ("<status>50</status>"
                .equalsIgnoreCase(response.getContent())) {
            errorMsg = "<status>50</status>";
            updateDeploymentStatusMsg(context, errorMsg, responseMap);
            responseMap.put("error", errorMsg);
        } else if ((responseMessage.getStatus() > 50) ||
                (responseMessage.getStatus() < 1)) {
            errorMsg = "Bounds for " + response.getName() + " were not met" +
                    "Status:[" + responseMessage.getStatus() +
                    "]Type:[" + responseMessage.getType() + "]";
            updateDeploymentStatusMsg(context, errorMsg, responseMap);
        } else if ((responseMessage.getType() != 1) &&
                (responseMessage.getType() != 2)) {
            errorMsg = "Invalid type(" + responseMessage.getType() +
                    ") sent as part of Cluster Hold Response";
            updateDeploymentStatusMsg(context, errorMsg, responseMap);
        } else if (responseMessage.getStatus() != 1) {
            // Type 2 is reported as a failed hold and type 1 as a failed release. For example,
            // status 7 with type 1 gives "Cluster Node Release Lina action Failed".
            if (responseMessage.getType() == 2) {
                updateDeploymentStatusMsg(context,
                        "Cluster Node Hold Lina action Failed", responseMap);
            }else if (responseMessage.getType() == 1) {
                updateDeploymentStatusMsg(context,
                        "Cluster Node Release Lina action Failed", responseMap);
            }
        }else {
            // This branch is reached only with status 1 and type 1 or 2, so the map has no "error"
            // key. For example, type 2 gives ClusterStateHoldResponseType=2 and
            // ClusterStateHoldResponseStatus=1.
            responseMap
                    .put("ClusterStateHoldResponseType",
                            responseMessage.getType());
            responseMap
                    .put("ClusterStateHoldResponseStatus",
                            responseMessage.getStatus());
        }
        return responseMap;
    }

    private void updateDeploymentStatusMsg(Context context, String log,
                                           Map<String, Object> responseMap) {
        // The error goes into the map before the cast, so callers see it even for contexts that
        // are not deployment contexts, which return right after.
        responseMap.put("error", log);
        DeploymentContext deploymentContext = null;
        try {
            deploymentContext = (DeploymentContext)context;
        } catch (ClassCastException e) {
            return;
        }
        DeploymentStatus deploymentStatusMessage =
                deploymentContext.getDeploymentStatusMsg();
        // Marks the shared deployment status as failed: it appends the reason, copies the
        // transaction id and blanks the LINA output.
        deploymentStatusMessage.appendLog(log);
        deploymentStatusMessage.setStatus(DeploymentStatus.Status.FAILURE);
        deploymentStatusMessage.setTransactionId(
                deploymentContext.getTransactionId());
        deploymentStatusMessage.setLinaOutput("");
    }

    @Override
    protected MessageType formCommandRequestFromContext(Context context)
            throws MessageHandlerException {

        if (null == context) {
            throw new MessageHandlerException("Context cannot be null");
        }

        HaState haState = StateStore.getStateStoreInstance().loadHaState();
        logger.debug("Trying to send cluster hold request");
        // Need to form a clustering message request.
        ClusteringMessage clusteringMessage = new ClusteringMessage();
        
        // The hold timeout comes from the "cluster.hold.timeout" property, or 1800 when it is
        // unset. The app-sync timeout is set only when the context carries one.
        clusteringMessage.setTimeout(NgfwMgrPropUtil.getInt("cluster.hold.timeout", 1800));
        clusteringMessage.setType((Integer) context.get("Cluster Hold Type"));
        Integer appSyncTimeout = (Integer) context.get("DC_APP_SYNC_TIMEOUT");
        if (appSyncTimeout != null) {
            clusteringMessage.setAppSyncTimeout(appSyncTimeout);
        }

        // The request goes to client 0 on this node's own id from the stored HA state, whereas the
        // SSP deploy and rollback requests target a peer node.
        AddressType dest = new AddressType();
        dest.setClientId(0);
        dest.setNodeId(haState.getNodeId());
        return addClusterRequestToMessageType(haState, clusteringMessage,
                "Cluster-Hold-Request", dest);
    }

}
