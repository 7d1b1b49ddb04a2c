/*
 * Drives a cluster file copy through lina and turns its reply into per-node results.
 * formCommandRequestFromContext takes the file name out of the context, consuming the key, and
 * addresses node 254. populateAndReturnResponseMap returns the status, node count and file name as
 * strings, plus a list of failed node indexes decoded from the reply's failure digit string. abort
 * wakes any threads waiting on a given handler's monitor so they stop waiting for the copy reply.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Sends <Cluster-File-Copy-Request></Cluster-File-Copy-Request> to lina and collects the status, node count, file
 * name and the nodes on which the file copy failed from the response.
 */
public class ClusterFileCopyRequestHandler extends AbstractCdMessageHandler {

    private static Logger logger = Logger.getLogger(ClusterFileCopyRequestHandler.class);

    @Override
    public void handle(MessageType message) {
        CcmCommunicatorImpl.getInstance().getMsgRouter().handle(message);

    }

    @Override
    protected Map<String, Object> populateAndReturnResponseMap(Context context, MessageType response)
            throws MessageHandlerException {
        Map<String, Object> responseMap = new HashMap<String, Object>();
        // A bare status 50 reply is matched against the whole content, ignoring case, before any
        // tag wrapping or unmarshalling, and comes back as an error map with no other keys.
        if ("<status>50</status>".equalsIgnoreCase(response.getContent())) {
            String errorMsg = "<status>50</status>";            
            responseMap.put("error", errorMsg);
            return responseMap;
        }
        response.setContent(StringUtils.addClusteringTag(response.getContent()));
        
        ClusteringMessage responseMessage = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(response.getContent(), ClusteringMessage.class);

        StringUtils.getPrintableMessage(response, "Handling Clustering Message Response ");

        // Status and node count are stored as strings, not integers.
        responseMap.put("ClusterFileCopyStatus", String.valueOf(responseMessage.getStatus()));
        responseMap.put("ClusterFileCopyNodeCount", String.valueOf(responseMessage.getNodeCount()));
        responseMap.put("ClusterFileCopyFileName", responseMessage.getFilePathName());
        parseFailureNodes(responseMap, responseMessage.getFailureNodeId());
        return responseMap;
    }

    // bitMap is a string of digits, one per node; a 1 at position i (counted from the left) marks node i as failed
    private void parseFailureNodes(Map<String, Object> responseMap, String bitMap) {
        int failure = 1;
        List<Integer> failureList = new ArrayList<Integer>();
        // Node indexes come from the string length, not from the parsed number, so leading zeros
        // dropped by Long.valueOf do not shift any index.
        int nodeCountFromMsg = bitMap.length();
        logger.debug("Number of nodes as per Cluster-File-Copy-Response = " + nodeCountFromMsg);
        long inum = Long.valueOf(bitMap);
        
        int failedNode = nodeCountFromMsg;
        // Digits are taken from the right, so the list comes out in descending order, and the loop
        // stops once the remaining digits are all zero. Example: "0101" has length 4 and parses to
        // 101; the rightmost 1 adds node 3, the 0 skips node 2, the next 1 adds node 1, and the
        // number is then 0, giving [3, 1].
        while( failedNode > 0 ) {
            if(inum == 0) {
                break;
            }
            long val = inum % 10;
            inum = inum/10;
            if(val == failure)
            {
                failureList.add(failedNode-1);
            }
            
            failedNode = failedNode-1;
        }
        logger.info("File copy failed on nodes = " + failureList.toString());
        responseMap.put("ClusterFileCopyFailureNodes", failureList);
    }

    @Override
    protected MessageType formCommandRequestFromContext(Context context) throws MessageHandlerException {

    	HaState haState = StateStore.getStateStoreInstance().loadHaState();
        String fileName = (String) context.get("DC_CLUSTER_FILE_COPY_REQ_FILE_NAME");
        logger.info("Trying to send Cluster-File-Copy-Requestrequest to lina"
                 + " for file " + fileName);

        ClusteringMessage clusteringMessage = new ClusteringMessage();        
        AddressType dest = new AddressType();
        dest.setNodeId(254);
        clusteringMessage.setFilePathName(fileName);
        // Removing the key means the same context does not resend this file name on a later
        // request unless it is set again.
        context.remove("DC_CLUSTER_FILE_COPY_REQ_FILE_NAME");

        return addClusterRequestToMessageType(haState, clusteringMessage, "Cluster-File-Copy-Request", dest);
    }

    public static void abort(ClusterFileCopyRequestHandler fileCopyMsgHandler) {

        logger.info("Abort Cluster-File-Copy");
        if (fileCopyMsgHandler == null) {
            logger.debug("LinaFileCopy is not in progress. Ignoring Abort");            
        } else {
            logger.info("LinaFileCopy is in progress while processing AbortHaDeployment-msg. FileCopyMsgHandler need not wait anymore for Cluster-File-Copy-Repsonse");
            // notifyAll must be called while holding the handler's monitor; a null handler only
            // logs.
            synchronized (fileCopyMsgHandler) {
                fileCopyMsgHandler.notifyAll();
            }
        }

    }

}
