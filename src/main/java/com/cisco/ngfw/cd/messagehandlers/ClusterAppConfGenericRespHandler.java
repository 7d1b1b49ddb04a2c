/*
 * Builds the reply a node sends back to the master for a cluster application-config operation; the
 * message name, status, inter-node id and failure reason are all read from the context rather than
 * fixed in code. formCommandRequestFromContext assembles the ClusteringMessage and addresses it to
 * the master node. It can also stamp the message with the sensor prepare, sensor signal and
 * file-copy timings that TimeUtils recorded. The delivery confirmation for the sent reply is
 * turned into a response map by the shared processClusterMessageDeliveryConfirmationResponse, and
 * handle passes incoming messages to the communicator's message router.
 */
package com.cisco.ngfw.cd.messagehandlers;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.utility.Context;
import com.cisco.ngfw.configdispatcher.communicators.CcmCommunicatorImpl;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedLogTime;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.TimeUtils;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.MessageType;

import java.util.Map;

import org.apache.log4j.Logger;

public class ClusterAppConfGenericRespHandler extends AbstractCdMessageHandler{

    private static Logger logger = Logger.getLogger(ClusterAppConfGenericRespHandler.class);

    @Override
    public void handle(MessageType message) {
        CcmCommunicatorImpl.getInstance().getMsgRouter().handle(message);
    }

    @Override
    protected Map<String, Object> populateAndReturnResponseMap(Context context, MessageType response)
            throws MessageHandlerException {
        // No handler-specific keys are added; the map is exactly what the shared
        // delivery-confirmation processing returns.
        return processClusterMessageDeliveryConfirmationResponse(context, response);
    }

    // Forms the response message whose type, status and status reason are taken from the context
    @Override
    protected MessageType formCommandRequestFromContext(Context context) throws MessageHandlerException {
        HaState haState = StateStore.getStateStoreInstance().loadHaState();

        Integer masterNodeId = (Integer) context.get("DC_MASTER_NODE_ID");
        Integer interNodeMsgId = (Integer) context.get("DC_INTER_NODE_MSG_ID");
        Integer clusteringMessageStatus = (Integer) context.get("DC_CLUSTERING_MESSAGE_STATUS");
        String clusteringMessageType = (String) context.get("DC_CLUSTERING_MESSAGE_TYPE");
        // Without a message type there is nothing to name the reply, so null is returned instead
        // of a message; the HA state above has already been loaded by then.
        if (clusteringMessageType == null) {
            return null;
        }
        
        logger.debug("Trying to send " + clusteringMessageType);        
        ClusteringMessage clusteringMessage = new ClusteringMessage();
        // Status 1 is the success value here and in the failure-reason check below; the status is
        // passed through unchanged, so the context must supply it.
        clusteringMessage.setStatus(clusteringMessageStatus);
        clusteringMessage.setInterNodeMsgId(interNodeMsgId);
        
        AddressType dest = new AddressType();
        // The reply goes to client 1 on the master node taken from DC_MASTER_NODE_ID.
        dest.setClientId(1);
        dest.setNodeId(masterNodeId);
        
        // Add additional Snort status time elements for App Conf Apply response
        if(context.get("DC_SEND_TELEMETRY_DATA_IN_APPLY_RESP") != null) {
        	logger.debug("Adding telemetry data as part of response");
        	clusteringMessage.setSnortPrepareStartTime(TimeUtils.getInstance().getStartTime(EnumeratedLogTime.SENSOR_APPLY_PREPARE_TIME));
        	clusteringMessage.setSnortPrepareEndTime(TimeUtils.getInstance().getEndTime(EnumeratedLogTime.SENSOR_APPLY_PREPARE_TIME));
        	clusteringMessage.setSnortSignalStartTime(TimeUtils.getInstance().getStartTime(EnumeratedLogTime.SENSOR_APPLY_SIGNAL_TIME));
        	clusteringMessage.setSnortSignalEndTime(TimeUtils.getInstance().getEndTime(EnumeratedLogTime.SENSOR_APPLY_SIGNAL_TIME));        
        	clusteringMessage.setRsyncFileCopyStartTime(TimeUtils.getInstance().getStartTime(EnumeratedLogTime.CLUSTER_FILE_COPY_TIME));
        	clusteringMessage.setRsyncFileCopyEndTime(TimeUtils.getInstance().getEndTime(EnumeratedLogTime.CLUSTER_FILE_COPY_TIME));        
        }
        
        // set failure status reason only if the message is for below response and status is Failed
        // UnArchive-Resp, App-Conf-Apply-Resp, Cluster-Ssp-Deploy-Response, App-Conf-Rollback-Resp
        if (clusteringMessageStatus.intValue() != 1
        		&& (clusteringMessageType.equalsIgnoreCase("Cluster-App-UnArchive-Response")
        			|| clusteringMessageType.equalsIgnoreCase("Cluster-App-Conf-Apply-Response")
        			|| clusteringMessageType.equalsIgnoreCase("Cluster-Ssp-Deploy-Response")
        			|| clusteringMessageType.equalsIgnoreCase("Cluster-App-Conf-Rollback-Response")))
        {
            // Example: a Cluster-App-Conf-Apply-Response with status 2 gets its reason from
            // DC_CLUSTERING_FAILURE_REASON, while the same type with status 1, or any type outside
            // the four listed, is sent without a reason; names are compared ignoring case.
            String appConfigFailureMsg  = (String) context.get("DC_CLUSTERING_FAILURE_REASON");
            clusteringMessage.setStatusReason(appConfigFailureMsg);
        }
        
        // The context-supplied type string becomes the message name, so one handler serves
        // whichever response type the caller chooses.
        return addClusterRequestToMessageType(haState, clusteringMessage, clusteringMessageType, dest);
    }

}
