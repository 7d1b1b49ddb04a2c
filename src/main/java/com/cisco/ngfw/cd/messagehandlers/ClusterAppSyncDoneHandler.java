/*
 * Tells the master node that this node has finished its application sync and reports whether the
 * config apply succeeded. formCommandRequestFromContext derives success from the apply status in
 * the context and attaches the failure message only on failure. populateAndReturnResponseMap
 * unmarshals the master's reply and flags an error unless it is a Cluster-App-Sync-Done-Response
 * with status 1.
 */
package com.cisco.ngfw.cd.messagehandlers;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.utility.Context;
import com.cisco.ngfw.configdispatcher.communicators.CcmCommunicatorImpl;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ClusterAppSyncDoneHandler extends AbstractCdMessageHandler {

    private static Logger logger = Logger.getLogger(ClusterAppSyncDoneHandler.class);

    @Override
    public void handle(MessageType message) {
        CcmCommunicatorImpl.getInstance().getMsgRouter().handle(message);
    }

    @Override
    protected Map<String, Object> populateAndReturnResponseMap(Context context, MessageType response)
            throws MessageHandlerException {
        Map<String, Object> responseMap = new HashMap<String, Object>();

        // The content is rewritten with addClusteringTag before unmarshalling, and the unmarshal
        // reads the rewritten content, so these two steps must stay in this order.
        response.setContent(StringUtils.addClusteringTag(response.getContent()));
        
        ClusteringMessage responseMessage = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(response.getContent(), ClusteringMessage.class);
        logger.debug(StringUtils.getPrintableClusteringMessage(responseMessage,"Cluster App-Sync-Done response received : "));
        
        // A successful reply yields an empty map; any other response name or status adds a single
        // "error" entry.
        if (!response.getName().equals("Cluster-App-Sync-Done-Response") || responseMessage.getStatus() != 1) {
            String errorMsg = "Received Cluster-App-Sync-Done-Response with status="+responseMessage.getStatus();
            logger.error(errorMsg);            
            responseMap.put("error", errorMsg);
        }
        return responseMap;
    }

    @Override
    protected MessageType formCommandRequestFromContext(Context ctx) throws MessageHandlerException {
        if (null == ctx) {
            throw new MessageHandlerException("Context cannot be null");
        }
        HaState haState = StateStore.getStateStoreInstance().loadHaState();
        logger.debug("Trying to send Cluster-App-Sync-Done");
        String appConfFailureMsg = null;
        Integer peerNodeId = (Integer) ctx.get("DC_PEER_NODE_ID");
        Integer status = (Integer) ctx.get("DC_APP_CONF_APPLY_RESPONSE_STATUS");
        // A missing status counts as success; only a non-null status other than 1 is a failure.
        // Example: status 3 reads DC_APP_CONF_FAILURE_MSG as the reason, while null or 1 leaves
        // the reason null.
        boolean success = (status != null && status.intValue() != 1 ? false : true);
        if (!success) {
        	appConfFailureMsg = (String) ctx.get("DC_APP_CONF_FAILURE_MSG") ;
        } 
        
        ClusteringMessage clusteringMessage = new ClusteringMessage();
        clusteringMessage.setStatus(status);
        // The message body carries the peer node id from the context, while the destination below
        // is client 0 on the master node.
        clusteringMessage.setNodeId(peerNodeId);
        clusteringMessage.setStatusReason(appConfFailureMsg);
        
        AddressType dest = new AddressType();
        dest.setClientId(0);
        dest.setNodeId((Integer) ctx.get("DC_MASTER_NODE_ID"));

        return addClusterRequestToMessageType(haState, clusteringMessage, "Cluster-App-Sync-Done", dest);
    }
}
