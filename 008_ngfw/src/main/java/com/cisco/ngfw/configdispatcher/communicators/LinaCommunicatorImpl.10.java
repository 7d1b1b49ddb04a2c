package com.cisco.ngfw.configdispatcher.communicators;

import com.cisco.ngfw.configdispatcher.MessageRouter;
import com.cisco.ngfw.configdispatcher.data.LinaFileInfo;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedLogTime;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.configdispatcher.utils.TimeUtils;
import com.cisco.ngfw.messageinterface.MsgHandler;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusterSspDeployInfo;
import com.cisco.ngfw.messages.ClusterSspRollbackInfo;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.Util;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Sends clustering and HA deploy requests and responses between nodes and tracks outstanding
 * requests and their expected reply counts.
 */
public abstract class LinaCommunicatorImpl extends AbstractCommunicatorImpl implements LinaCommunicatorInterface,
        MsgHandler {
    private MessageRouter msgRouter;
    /**
     * Plain flag with no synchronization; its meaning rests entirely on the callers that set it.
     */
    private boolean linaRollbackInProgress = false;
    
    protected StartDeployment startDeploymentMessage = null;

    /*
     * This map contains messages originated by this process that are sent to 
     * other devices and their expected response counts and the number of responses 
     * received.
     */
    private RequestResponseMessageMap requestResponseMessageMap =
        new RequestResponseMessageMap();

    
    private static Logger logger = Logger.getLogger( LinaCommunicatorImpl.class);


    @Override
    public 
    void sendClusterSlaveAppConfigFinalizeResponse(boolean success) {

        logger.debug("Trying to send App Config Finalize response from slave/standby to master/active");

        // Both slave responses share sendResponseMessage and differ only in the name and the
        // stored request id they answer.
        String messageName = "Cluster-App-Conf-Finalize-Response";
        sendResponseMessage(success, messageName, ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getAppConfFinalizeRequestInterNodeMsgId());   
    }

    @Override
    public 
    void sendClusterSlaveAppConfigRollbackResponse(boolean success) {

        logger.debug("Trying to send App Config Rollback response from slave/standby to master/active");

        String messageName = "Cluster-App-Conf-Rollback-Response";
        sendResponseMessage(success, messageName, ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getAppConfRollbackRequestInterNodeMsgId());
    }

    public
    void sendResponseMessage(boolean success, String messageName, int interNodeMsgId) {

        ClusteringMessage clusteringMessage = new ClusteringMessage();
        
        String transactionId = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getKpStandbyDeployTrId();
        // The transaction id is set only on this platform and only when a standby deploy id is
        // present; it must parse as a long or parseLong throws.
        if (Util.isKP()) {
            if (null != transactionId && !transactionId.isEmpty()) {
                clusteringMessage.setTransactionId(Long.parseLong(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getKpStandbyDeployTrId()));
            }
        }
        
        // The stored failure text is attached to unarchive replies and to failed apply replies
        // only, then cleared so it is not sent again with a later reply.
        if (messageName.equalsIgnoreCase("Cluster-App-UnArchive-Response") || 
                (messageName.equalsIgnoreCase("Cluster-App-Conf-Apply-Response") && !success)) {
            clusteringMessage.setStatusReason(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getAppConfFailureMsg());
            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setAppConfFailureMsg(null);
        }

        // Status 1 means success and 2 means failure.
        clusteringMessage.setStatus(success ? 1 : 2);
        clusteringMessage.setInterNodeMsgId(interNodeMsgId);

        // Only the apply response carries the prepare, signal and file copy timings.
        if (messageName.equalsIgnoreCase("Cluster-App-Conf-Apply-Response")) {
            // send the time intervals only with this message.
            clusteringMessage.setSnortPrepareStartTime(TimeUtils.getInstance().getStartTime(EnumeratedLogTime.SENSOR_APPLY_PREPARE_TIME));
            clusteringMessage.setSnortPrepareEndTime(TimeUtils.getInstance().getEndTime(EnumeratedLogTime.SENSOR_APPLY_PREPARE_TIME));

            clusteringMessage.setSnortSignalStartTime(TimeUtils.getInstance().getStartTime(EnumeratedLogTime.SENSOR_APPLY_SIGNAL_TIME));
            clusteringMessage.setSnortSignalEndTime(TimeUtils.getInstance().getEndTime(EnumeratedLogTime.SENSOR_APPLY_SIGNAL_TIME));

            clusteringMessage.setRsyncFileCopyStartTime(TimeUtils.getInstance().getStartTime(EnumeratedLogTime.CLUSTER_FILE_COPY_TIME));
            clusteringMessage.setRsyncFileCopyEndTime(TimeUtils.getInstance().getEndTime(EnumeratedLogTime.CLUSTER_FILE_COPY_TIME));
        }

        AddressType dest = new AddressType();
        dest.setClientId(1);
        // Responses always go to the current master node, using the request's inter-node id so the
        // master can pair them.
        dest.setNodeId(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getMasterNodeId());

        prepareAndSendClusteringMessage(clusteringMessage, messageName, dest);
    }

    @Override
    public void sendSspRollbackRequestToHAStandby(DeploymentStatus deploymentStatus) {
    	logger.info("About to send SSP_ROLLBACK request to HA standby device");
    	logger.info("Deployment status is : " + deploymentStatus.getStatus().name() + 
    	            " for transaction id : " + deploymentStatus.getTransactionId());
    	
    	// Construct ClusterSspRollbackInfo object and send it in json format
    	ClusterSspRollbackInfo clusterSspRollbackInfo = new ClusterSspRollbackInfo();
        clusterSspRollbackInfo.setTransactionId(deploymentStatus.getTransactionId());
        clusterSspRollbackInfo.setTimestamp(deploymentStatus.getTimestamp());
         
    	AddressType toAddress = new AddressType();
    	toAddress.setClientId(1);
    	// The rollback goes to the node that is currently being synced, not to the master.
    	toAddress.setNodeId(DeploymentInfo.getDeploymentInfo().getSyncInProgressNodeId());
    	
    	ClusteringMessage clusteringMessage = new ClusteringMessage();
    	// Each new request takes a fresh inter-node id from the request map so its replies can be
    	// matched back to it.
    	clusteringMessage.setInterNodeMsgId(requestResponseMessageMap.incrementAndGetNextInterNodeMessageId());	
    	clusteringMessage.setJsonData(clusterSspRollbackInfo.toJson());
    	logger.info("sendSspRollbackRequestToHAStandby json string is " + clusteringMessage.getJsonData());

    	prepareAndSendClusteringMessage(clusteringMessage,
    			                        "Cluster-Ssp-Rollback-Request", 
    			                        toAddress);
    }

    @Override
    public void sendClusterSspDeployStartMessage(StartDeployment startDeployment) {

    	logger.info("Inside sendClusterSspDeployStartMessage");
    	logger.debug("Database name is : " + startDeployment.getDeploymentDatabase() + 
    			          	                 " and transaction id is : " + 
    			                            startDeployment.getTransactionId());

        //Construct SSP deploy request object and send it in json format

        ClusterSspDeployInfo clusterSspDeployInfo = new ClusterSspDeployInfo(startDeployment.getDeploymentDatabase(), 
                startDeployment.getTransactionId());
        //send request to the nodeId from where syncNeeded request came
    	ClusteringMessage clusteringMessage = new ClusteringMessage();
    	clusteringMessage.setInterNodeMsgId(requestResponseMessageMap.incrementAndGetNextInterNodeMessageId());
    	logger.info("Inter clustering message id is : " + clusteringMessage.getInterNodeMsgId());
    	clusteringMessage.setJsonData(clusterSspDeployInfo.toJson());
    	logger.debug("REQUEST : ClusterSspDeployInfo Json string is : " + clusteringMessage.getJsonData());
    	AddressType toAddress = new AddressType();
    	toAddress.setClientId(1);
    	// Sent to the node that asked for the sync.
    	toAddress.setNodeId(DeploymentInfo.getDeploymentInfo().getSyncInProgressNodeId());
    	prepareAndSendClusteringMessage(clusteringMessage,
    			                           "Cluster-Ssp-Deploy-Request", 
    			                           toAddress);

    }

    @Override
    public void sendClusterSspDeployStatusMessage(DeploymentStatus deploymentStatus) {

    	logger.info("Inside sendClusterSspDeployStatusMessage");
    	logger.debug("Deployment status is : " + deploymentStatus.getStatus().name() + " for transaction id : " + deploymentStatus.getTransactionId());
    	ClusteringMessage clusteringMessage = new ClusteringMessage();
    	// Reuses the id of the deploy request being answered, so the master can match this reply.
    	clusteringMessage.setInterNodeMsgId(ClusteringDeploymentGlobalVars.
    			getClusteringDeploymentGlobalVars().getSspDeployRequestInterNodeMsgId());
    	// State 1 marks success; it is switched to 2 only for a FAILURE status, so every other
    	// status is reported as success.
    	clusteringMessage.setState(1);
    	ClusterSspDeployInfo.ClusterSspDeployStatus clusterSspDeployStatus = ClusterSspDeployInfo.ClusterSspDeployStatus.SUCCESS;
    	if (deploymentStatus.getStatus() == DeploymentStatus.Status.FAILURE) {
    		clusterSspDeployStatus = ClusterSspDeployInfo.ClusterSspDeployStatus.FAILED;
    		clusteringMessage.setState(2);
    	}
    	ClusterSspDeployInfo clusterSspDeployInfo =
    			new ClusterSspDeployInfo(deploymentStatus.getTransactionId(), clusterSspDeployStatus);
    	clusteringMessage.setJsonData(clusterSspDeployInfo.toJson());
    	logger.debug("RESPONSE : ClusterSspDeployInfo Json string is : " + clusteringMessage.getJsonData());
    	AddressType toAddress = new AddressType();
    	toAddress.setClientId(1);
    	toAddress.setNodeId(ClusteringDeploymentGlobalVars.
    			getClusteringDeploymentGlobalVars().getMasterNodeId());
    	prepareAndSendClusteringMessage(clusteringMessage, 
    			                           "Cluster-Ssp-Deploy-Response", 
    			                           toAddress);
    }

    @Override
    public void sendSspRollbackResponseToHAActive(ClusterSspRollbackInfo clusterSspRollbackResponse) {
        logger.info("Inside sendSspRollbackResponseToHAActive");
        logger.debug("Rollback status is : " + clusterSspRollbackResponse.getStatus().name() + " for transaction id : " + clusterSspRollbackResponse.getTransactionId());
    	ClusteringMessage clusteringMessage = new ClusteringMessage();
    	// Reuses the id of the rollback request received from the active node so the reply can be
    	// paired with it.
    	clusteringMessage.setInterNodeMsgId(ClusteringDeploymentGlobalVars.
                    getClusteringDeploymentGlobalVars().getSspStandbyRollbackReqInterNodeMsgId());
    	// State is always 1 here; the outcome travels in the JSON body.
    	clusteringMessage.setState(1);
    	clusteringMessage.setJsonData(clusterSspRollbackResponse.toJson());
        logger.debug("RESPONSE : ClusterSspRollbackInfo Json string is : " + clusteringMessage.getJsonData());
    	AddressType toAddress = new AddressType();
    	toAddress.setClientId(1);
    	toAddress.setNodeId(ClusteringDeploymentGlobalVars.
                    getClusteringDeploymentGlobalVars().getMasterNodeId());
    	prepareAndSendClusteringMessage(clusteringMessage, 
    			                           "Cluster-Ssp-Rollback-Response", 
    			                           toAddress);
    }

    /**
     * @return the msgRouter
     */
    public MessageRouter getMsgRouter() {
        return msgRouter;
    }

    /**
     * @param msgRouter the msgRouter to set
     */
    public void setMsgRouter(MessageRouter msgRouter) {
        this.msgRouter = msgRouter;
    }

    @Override
    public void sendClusterAppConfigRollbackRequest(String filePathName, AddressType source, AddressType dest, Long transactionId) {
        clusterAppConfApplyAndRollBackRequest("Cluster-App-Conf-Rollback-Request", filePathName, source, dest, transactionId);
    }

    public boolean isLinaRollbackInProgress() {
        return linaRollbackInProgress;
    }

    public void setLinaRollbackInProgress(boolean linaRollbackInProgress) {
        this.linaRollbackInProgress = linaRollbackInProgress;
    }

    @Override
    public void printMsgMap() {
        requestResponseMessageMap.printMsgMap();
    }

    @Override
    public void setExpectedResponseCountFromMsgDelivery(String msgId, int nodeCount) {
        requestResponseMessageMap.setExpectedResponseCountFromMsgDelivery(msgId, nodeCount);
    }

    @Override
    public void updateMsgMapOnMsgDeliveryFailure(String msgId) {
        requestResponseMessageMap.updateMsgMapOnMsgDeliveryFailure(msgId);
    }

    @Override
    public void removeEntry(String msgId) {
        requestResponseMessageMap.updateMsgMapOnMsgDeliveryFailure(msgId);
    }

    @Override
    public boolean isMessageUnicast(String msgId) {
        MessageType requestMsg = requestResponseMessageMap.getRequestMessage(msgId);

        // Only checked when assertions are enabled; otherwise a message id that is not in the map
        // fails on the next line.
        assert(requestMsg != null);

        AddressType to = requestMsg.getTo();
        // node id 254 addresses more than one node
        if((to != null) && (to.getNodeId().intValue() == 254)){
            return false;
        }

        return true;
    }

    @Override
    public void removeRequestForMsgDeliveryConfirmation (String msgId) {
        requestResponseMessageMap.removeRequestForMsgDeliveryConfirmation(msgId);
    }

    /*
     * Starting from top level dir, traverse all sub-dir and delete files that are not referred by
     * any deploy job
     */
    @Override
    public void cleanupLinaFlash(StartDeployment startDeployment) {
        logger.trace("Cleaning up non referred files in lina Flash");

        DeploymentDbHandler ddb = new DeploymentDbHandler();
        // The database path is built from the stored start message held by this object.
        String dbName = Util.relocate(
                        StringUtils.getDeploymentDbPath(startDeploymentMessage));
        try {
            ddb.connect(dbName);

            List<LinaFileInfo> files = ddb.getLinaFileInfo();
            List<String> filesToRetain = LinaFileInfo.getLinaPathList(files);
            Map<String, Boolean> rootDirMap = ddb.getLinaRootDir();
            // A root directory flagged true is emptied completely; otherwise only files named in a
            // deploy job are kept.
            for(Map.Entry<String, Boolean> rootDir: rootDirMap.entrySet()) {
                boolean deleteDir = rootDir.getValue().booleanValue();
                if(deleteDir) {
                    FileOperations.deleteFilesNotMatching(
                                    new File(rootDir.getKey()), null);
                } else {
                    FileOperations.deleteFilesNotMatching(
                                    new File(rootDir.getKey()), filesToRetain);
                }
            }
        } catch (Exception e) {
            logger.error("Unexpected exception", e);
        } finally {
            ddb.disconnect();
        }
    }

    /**
     * Reports the given phase as in progress for the transaction of the given start message.
     */
    public void sendDeploymentStatus (String deploymentPhase, StartDeployment startDeploymentMessage) {
        // Fetches the deployment info singleton; the result is not used here.
        DeploymentInfo.getDeploymentInfo();
        //send status of deployment
        DeploymentStatus newStatus = new DeploymentStatus();
        newStatus.setTransactionId(startDeploymentMessage.getTransactionId());
        newStatus.setTimestamp(System.currentTimeMillis());
        newStatus.setStatus(DeploymentStatus.Status.INPROGRESS);
        newStatus.setPhase(deploymentPhase);
        newStatus.setLog("Started Config Apply on LINA ");
        getMsgRouter().getCcmCommunicator().sendDeploymentStatus(newStatus);
    }

    public StartDeployment getStartDeployment() {
        return startDeploymentMessage;
    }
    
    /**
     * Narrows the shared list of files to be removed from the archive, using the checksum replies
     * keyed by request text.
     */
    private void parseMD5SumForLinaFileClis (Map<String, String> reqRespPairs) {
        ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
        List<LinaFileInfo> linaFilesToBeRemoved = clusteringDeploymentGlobalVars.getLinaFilesToBeRemoved();
        List<LinaFileInfo> deleteLinaFilesList = new ArrayList<LinaFileInfo>();
        logger.info("Parsing lina file md5sum of standby/slave nodes and matches against Active/Master nodes md5sum "
                + "and updates linaFilesToBeRemoved list");
        // With no pending files or no peer replies, the removal list is emptied so every file is
        // copied, rather than assuming the peers already hold them.
        if (linaFilesToBeRemoved.size() > 0 && reqRespPairs.size() > 0) {
            logger.debug("Number of lina files before matching standby/slave md5sum against active/master is " + linaFilesToBeRemoved.size());
            // Only HA active and cluster master compare checksums; in any other mode the list
            // stays empty and retainAll clears every pending entry.
            if (DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE) {
                deleteLinaFilesList = parseMD5SumAndUpdateLinaFilesToBeRemovedForHA(reqRespPairs);
            } else if (DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_MASTER) {
                deleteLinaFilesList = parseMD5SumAndUpdateLinaFilesToBeRemovedForCluster(reqRespPairs);
            }
            // Keeps only the files whose checksum matched on the peers, so the shared list ends up
            // as the files that need no copy; anything unmatched stays out of the removal list and
            // is still sent.
            linaFilesToBeRemoved.retainAll(deleteLinaFilesList);
            logger.debug("Number of lina files to be removed from archive after matching md5sum is " + linaFilesToBeRemoved.size());
        } else {
            logger.debug("Clearing linaFilesToBeRemoved in case if response is not received to "
                    + "avoid not copying anyConnect pkgs");
            clusteringDeploymentGlobalVars.getLinaFilesToBeRemoved().clear();
        }
    }
    
    /**
     * Returns the subset of pending files whose name and checksum the standby reported back; the
     * shared list itself is not changed here.
     */
    private List<LinaFileInfo> parseMD5SumAndUpdateLinaFilesToBeRemovedForHA (Map<String, String> requestResponsePairs) {
        ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
        List<LinaFileInfo> linaFilesToBeRemoved = clusteringDeploymentGlobalVars.getLinaFilesToBeRemoved();
        List<LinaFileInfo> deleteLinaFilesList = new ArrayList<LinaFileInfo>();
        for (LinaFileInfo linaFileInfo : linaFilesToBeRemoved) {
            for (Map.Entry<String, String> requestResponsePair : requestResponsePairs.entrySet()) {
                // For HA one peer reply holding both the file name and its checksum is enough to
                // mark the file as already present on the standby.
                if (requestResponsePair.getKey().contains(linaFileInfo.getName()) &&
                        requestResponsePair.getValue().contains(linaFileInfo.getName()) &&
                        requestResponsePair.getValue().contains(linaFileInfo.getCheckSum())) {
                    logger.debug("Need to remove " + linaFileInfo.getName() + " as md5sum in active node " + 
                    linaFileInfo.getCheckSum() + " is same as md5sum in standby node.");
                    deleteLinaFilesList.add(linaFileInfo);
                    // Stops at the first matching reply so a file is added at most once.
                    break;
                }
            }
        }
        return deleteLinaFilesList;
    }
    
    /**
     * Returns the pending files whose checksum was reported by every cluster node; the shared list
     * itself is not changed here.
     */
    private List<LinaFileInfo> parseMD5SumAndUpdateLinaFilesToBeRemovedForCluster (Map<String, String> requestResponsePairs) {
        ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
        List<LinaFileInfo> linaFilesToBeRemoved = clusteringDeploymentGlobalVars.getLinaFilesToBeRemoved();
        List<LinaFileInfo> deleteLinaFilesList = new ArrayList<LinaFileInfo>();
        for (LinaFileInfo linaFileInfo : linaFilesToBeRemoved) {
            for (Map.Entry<String, String> requestResponsePair : requestResponsePairs.entrySet()) {
                // The request key and the reply must both mention the file name, and the reply
                // must also carry the checksum, before matches are counted.
                if (requestResponsePair.getKey().contains(linaFileInfo.getName()) &&
                        requestResponsePair.getValue().contains(linaFileInfo.getName()) &&
                        requestResponsePair.getValue().contains(linaFileInfo.getCheckSum())) {
                    int numberOfMatches = getNumberOfMatches(linaFileInfo.getCheckSum(), requestResponsePair.getValue());
                    logger.debug("Total number of nodes in cluster is " + DeploymentInfo.getDeploymentInfo().getNumberOfNodes() + 
                            " and number of matches for lina file md5sum is " + linaFileInfo.getCheckSum() + " is " + numberOfMatches);
                    // A file is dropped only when its checksum appears in the reply exactly as
                    // many times as there are cluster nodes, for example 3 matches with 3 nodes; 2
                    // of 3 means one node differs and the file is still copied.
                    if (numberOfMatches == DeploymentInfo.getDeploymentInfo().getNumberOfNodes()) {
                        logger.debug("Need to remove " + linaFileInfo.getName() + " as md5sum in active node " + 
                                linaFileInfo.getCheckSum() + " is same as md5sum in standby node.");
                        deleteLinaFilesList.add(linaFileInfo);
                        break;
                    }
                }
            }
        }
        return deleteLinaFilesList;
    }
    
    /**
     * Returns 0 when the input holds no occurrence of the pattern.
     */
    private int getNumberOfMatches(String regex, String inputString) {
        int numberOfMatches = 0;
        // The checksum is compiled as a regular expression, so each find() counts one
        // non-overlapping occurrence of it in the reply text.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(inputString);
        while(matcher.find()) {
            numberOfMatches++;
            logger.debug(matcher.group() + " matched at index " + matcher.start());
        }
        return numberOfMatches;
    }
}
