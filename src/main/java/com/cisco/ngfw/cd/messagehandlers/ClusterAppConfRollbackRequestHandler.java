/*
 * Issues an application-config rollback request to the peer node and prepares to collect the
 * per-slave rollback responses. formCommandRequestFromContext allocates a fresh inter-node message
 * id and stores it in the context before building the message. populateAndReturnResponseMap reads
 * that same id back when delivery is confirmed, so the request must be formed before its
 * confirmation is processed. The context has to be a DeploymentContext, since the file path,
 * deployment type and transaction id come from its accessors.
 */
package com.cisco.ngfw.cd.messagehandlers;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.utility.ClusteringResponseAggregator;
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
 * Sends Cluster-App-Conf-Rollback-Request to the peer node and, once delivery is confirmed, registers for aggregation
 * of the Cluster-App-Conf-Rollback-Response messages from the slave nodes.
 */
public class ClusterAppConfRollbackRequestHandler extends AbstractCdMessageHandler {

    private static Logger logger = Logger.getLogger(ClusterAppConfRollbackRequestHandler.class);

    @Override
    public void handle(MessageType message) {
        CcmCommunicatorImpl.getInstance().getMsgRouter().handle(message);

    }

    @Override
    protected Map<String, Object> populateAndReturnResponseMap(Context context, MessageType response)
            throws MessageHandlerException {
        Map<String, Object> responseMap = processClusterMessageDeliveryConfirmationResponse(context, response);
        // Aggregation is registered only for a confirmed delivery: no "error" key and confirmation
        // status 1. Example: with inter-node id 7 and a slave count of 3, the aggregator is told
        // to expect three Cluster-App-Conf-Rollback-Response messages under id 7; any other status
        // returns the map without registering.
        if (!(responseMap.containsKey("error"))) {
            int status = (Integer) responseMap.get("ClusterMsgDeliveryConfirmationStatus");
            if (status == 1) {
                int interNodeMessageId = ((Integer) context.get("DC_INTER_NODE_MSG_ID")).intValue();
                int noOfSlaves = (Integer) responseMap.get("Cluster Slave Node Count");
                ClusteringResponseAggregator.getInstance().registerForAggregation(
                        "Cluster-App-Conf-Rollback-Response", interNodeMessageId, noOfSlaves);
            }
        }
        return responseMap;
    }

    @Override
    protected MessageType formCommandRequestFromContext(Context ctx) throws MessageHandlerException {
        if (null == ctx) {
            throw new MessageHandlerException("Context cannot be null");
        }
        HaState haState = StateStore.getStateStoreInstance().loadHaState();
        // The cast fails with ClassCastException for any other Context type.
        DeploymentContext context = (DeploymentContext) ctx;

        logger.debug("Trying to send Cluster-App-Conf-Rollback-Request request");

        ClusteringMessage clusteringMessage = new ClusteringMessage();
        clusteringMessage.setFilePathName(context.getDbFilePathName());
        // The id is written to the context first and read back for the message, so the request and
        // the later aggregation registration share one value.
        context.put("DC_INTER_NODE_MSG_ID", RegistryUtil.getInstance().getRequestResponseMessageMap()
                .incrementAndGetNextInterNodeMessageId());
        clusteringMessage.setInterNodeMsgId((Integer) context.get("DC_INTER_NODE_MSG_ID"));
        clusteringMessage.setDeploymentTypeFromUM(context.getDeploymentType().toString());
        setDeviceVersion(clusteringMessage);
        clusteringMessage.setTransactionId(context.getTransactionId());

        AddressType dest = new AddressType();
        dest.setClientId(1);
        dest.setNodeId((Integer) context.get("DC_PEER_NODE_ID"));

        return addClusterRequestToMessageType(haState, clusteringMessage, "Cluster-App-Conf-Rollback-Request",
                dest);
    }

}
