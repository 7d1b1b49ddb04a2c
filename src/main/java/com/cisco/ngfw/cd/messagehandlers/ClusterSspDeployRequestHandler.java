/*
 * Sends a Cluster-Ssp-Deploy-Request to a peer node during deployment and reads back its delivery
 * confirmation. The request carries a new inter-node message id, the deployment type, the device
 * version, the transaction id, an optional session id and JSON naming the policy database file.
 * The reply is processed by the base class's shared delivery-confirmation logic.
 */
package com.cisco.ngfw.cd.messagehandlers;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.utility.Context;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.workflow.RegistryUtil;
import com.cisco.ngfw.configdispatcher.communicators.CcmCommunicatorImpl;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusterSspDeployInfo;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.MessageType;

import java.nio.file.Paths;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *
 * The Cluster Ssp Deploy Request Handler
 */
public class ClusterSspDeployRequestHandler extends AbstractCdMessageHandler {
    private static Logger logger = Logger.getLogger(ClusterAppConfApplyRequestHandler.class);

    @Override
    public void handle(MessageType message) {
        // Incoming messages are passed on to the CCM communicator's shared message router.
        CcmCommunicatorImpl.getInstance()
                .getMsgRouter()
                .handle(message);
    }

    @Override
    protected Map<String, Object> populateAndReturnResponseMap(
            Context context, MessageType response)
            throws MessageHandlerException {
        // Reply parsing is delegated entirely, and this handler adds no checks of its own.
        return processClusterMessageDeliveryConfirmationResponse(context, response);
    }

    @Override
    protected MessageType formCommandRequestFromContext(Context ctx)
            throws MessageHandlerException {

        if (null == ctx) {
            throw new MessageHandlerException("Context cannot be null");
        }

        HaState haState = StateStore.getStateStoreInstance().loadHaState();
        // A non-null context must be a DeploymentContext; any other Context fails here with
        // ClassCastException.
        DeploymentContext context = (DeploymentContext) ctx;
        logger.debug("Trying to send Cluster-Ssp-Apply-Request request");

        // Need to form a clustering message request.
        ClusteringMessage clusteringMessage = new ClusteringMessage();

        // Each request takes a new id by incrementing the counter kept in the registry's
        // request-response message map.
        clusteringMessage.setInterNodeMsgId(
                RegistryUtil.getInstance()
                .getRequestResponseMessageMap()
                .incrementAndGetNextInterNodeMessageId());

        clusteringMessage.setDeploymentTypeFromUM(
                context.getDeploymentType().toString());
        setDeviceVersion(clusteringMessage);
        // Only the file name of the policy DB path is sent, paired with the transaction id in the
        // JSON payload. For example, "/data/db/policy.db" becomes "policy.db".
        final String dbName = Paths.get(context.getPolicyDbPath()).toFile().getName();
        final ClusterSspDeployInfo clusterDeployInfo = new ClusterSspDeployInfo(
                dbName, context.getTransactionId());
        clusteringMessage.setJsonData(clusterDeployInfo.toJson());
        clusteringMessage.setTransactionId(context.getTransactionId());

        // The session id is copied only when the context has the key, and its value must be a
        // Long.
        if (context.containsKey("SESSION_ID")) {
            clusteringMessage.setSessionId((Long) context.get("SESSION_ID"));
        }

        AddressType dest = new AddressType();
        // The request targets client 1 on the peer node given by "DC_PEER_NODE_ID", which must be
        // an Integer in the context.
        dest.setClientId(1);
        dest.setNodeId((Integer) context.get("DC_PEER_NODE_ID"));

        return addClusterRequestToMessageType(haState, clusteringMessage,
                "Cluster-Ssp-Deploy-Request", dest);
    }

}
