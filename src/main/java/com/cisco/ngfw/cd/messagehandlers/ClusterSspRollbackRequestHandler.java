/*
 * Sends a Cluster-Ssp-Rollback-Request to the peer node named in the deployment context and reads
 * back its delivery confirmation. Unlike the deploy request, it carries the DB file path name
 * directly instead of a JSON payload, and it has no session id. It also carries a new inter-node
 * message id, the deployment type, the device version and the transaction id.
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
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.MessageType;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 *
 * The Cluster Ssp Rollback Request Handler
 */
public class ClusterSspRollbackRequestHandler extends AbstractCdMessageHandler {
    private static Logger logger = Logger.getLogger(ClusterSspRollbackRequestHandler.class);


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
        // Uses the same base-class delivery-confirmation processing as the deploy request.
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
        logger.info("Trying to send Cluster-Ssp-Rollback-Request request");

        // Need to form a clustering message request.
        ClusteringMessage clusteringMessage = new ClusteringMessage();

        // The path name is sent exactly as the context provides it, not reduced to a file name as
        // in the deploy request.
        clusteringMessage.setFilePathName(context.getDbFilePathName());

        clusteringMessage.setInterNodeMsgId(
                RegistryUtil.getInstance()
                .getRequestResponseMessageMap()
                .incrementAndGetNextInterNodeMessageId());

        clusteringMessage.setDeploymentTypeFromUM(
                context.getDeploymentType().toString());
        setDeviceVersion(clusteringMessage);
        clusteringMessage.setTransactionId(context.getTransactionId());

        AddressType dest = new AddressType();
        dest.setClientId(1);
        // The request targets client 1 on the peer node given by the Integer "DC_PEER_NODE_ID" in
        // the context.
        dest.setNodeId((Integer) context.get("DC_PEER_NODE_ID"));

        return addClusterRequestToMessageType(haState, clusteringMessage,
                "Cluster-Ssp-Rollback-Request", dest);
    }

}
