package com.cisco.ngfw.configdispatcher.communicators;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.triggers.StringPair;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.external.utils.RsyncUtil;
import com.cisco.ngfw.messageinterface.MsgHandler;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.Util;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

public abstract class LinaCommunicatorImpl extends AbstractCommunicatorImpl implements LinaCommunicatorInterface,
        MsgHandler {
    private static Logger logger = Logger.getLogger(LinaCommunicatorImpl.class);

    /**
     * Maps one clustering message, by its name, to the state-machine trigger it should fire.
     * Returns null when the name is not handled or when no trigger is needed, and that null also
     * logs both dictionaries as an error.
     */
    private ResponseTrigger interpretClusteringMessageDict(HashMap<String, String> responseDict, HashMap<String, String> errorDict, MessageType message){
        final String messageName = message.getName();
        ResponseTrigger responseTrigger = null;
        logger.debug("Handling clustering message " + messageName + " responseDict " + responseDict + " errorDict " + errorDict);
        switch(messageName){
            case "Cluster-Register-Response" :
                // A failed registration is detected by EVENT_CHANNEL appearing in the error
                // dictionary, not by a status field. On success the channel from the response
                // dictionary is passed on as the trigger argument.
                if(errorDict.containsKey("EVENT_CHANNEL"))
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_REGISTRATION_FAILED));
                else
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_REGISTRATION_SUCCESS),
                        String.class, responseDict.get("EVENT_CHANNEL"));
                break;

            case "Cluster-Hold-Response":
                // Status 1 means success and any other value means failure. Type 1 marks a release
                // reply and any other type marks a hold reply, so four outcomes come out of these
                // two fields.
                if(HelperUtils.getIntValueFromString(responseDict.get("ClusterStateHoldResponseStatus")) == 1)
                    if(HelperUtils.getIntValueFromString(responseDict.get("ClusterStateHoldResponseType")) == 1)
                        responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_NODE_STATUS_RELEASE_SUCCESS));
                    else
                        responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_NODE_STATUS_HOLD_SUCCESS));
                else
                {
                    if(HelperUtils.getIntValueFromString(responseDict.get("ClusterStateHoldResponseType")) == 1)
                        responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_NODE_STATUS_RELEASE_FAILURE));
                    else
                    {
                        responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_NODE_STATUS_HOLD_FAILURE));
                        // Only a failed hold sets the global hold-failed flag; a failed release
                        // leaves it unchanged.
                        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterHoldFailed(true);
                    }
                }
                break;

            case "Cluster-Msg-Delivery-Confirmation":
                // The pair holds node count first and message id second, and it goes with both the
                // success and the failure trigger.
                StringPair sp = new StringPair(responseDict.get("ClusterMsgDeliveryConfirmationNodeCount"), responseDict.get("MSG_ID"));
                if(HelperUtils.getIntValueFromString(responseDict.get("ClusterMsgDeliveryConfirmationStatus")) == 1)
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_MESSAGE_DELIVERY_SUCCESS),
                            StringPair.class, sp);
                else
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_MESSAGE_DELIVERY_FAILURE),
                            StringPair.class, sp);
                break;

            case "Cluster-File-Copy-Response":
                if(HelperUtils.getIntValueFromString(responseDict.get("ClusterFileCopyStatus")) == 1)
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_FILE_COPY_SUCCESS));
                else
                {
                    // On failure the whole response dictionary is wrapped so the receiver can
                    // inspect the failure fields.
                    HashMapStringWrapper failureInfo = new HashMapStringWrapper(responseDict);
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_FILE_COPY_FAILURE),
                            HashMapStringWrapper.class, failureInfo);
                }
                break;

            case "Cluster-App-Sync-Done-Response":
                // On success no trigger is produced, so this path also falls into the null logging
                // at the end of the method.
                if(HelperUtils.getIntValueFromString(responseDict.get("ClusterAppSyncDoneResponseStatus")) == 1)
                    responseTrigger = null;
                else
                {
                    // The failure trigger carries the raw status string, not a parsed value.
                    responseTrigger =  new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_SYNC_DONE_RESPONSE_FAILURE),
                            String.class, responseDict.get("ClusterAppSyncDoneResponseStatus"));
                }
                break;

            case "Cluster-App-UnArchive-Response" :
                if(HelperUtils.getIntValueFromString(responseDict.get("ClusterAppUnArchiveReponse")) == 1)
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_SLAVE_UNARCHIVE_SUCCESS),
                            String.class, String.valueOf(message.getFrom().getNodeId()));
                else{
                    // The transaction id is recorded before the failure trigger fires, so the
                    // handler of that trigger can read it from the global state.
                    ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setKpStandbyDeployTrId(responseDict.get("ClusterDeployTransactionId"));
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_SLAVE_UNARCHIVE_FAILURE),
                            String.class, String.valueOf(message.getFrom().getNodeId()) );
                }
                break;

            case "Cluster-App-Conf-Apply-Response" :
                if(HelperUtils.getIntValueFromString(responseDict.get("ClusterAppConfApplyReponse")) == 1){
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_SYNC_SUCCESS),
                            String.class, String.valueOf(message.getFrom().getNodeId()));
                }
                else{
                    // The transaction id is recorded before the failure trigger fires, as in the
                    // unarchive failure case.
                    ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setKpStandbyDeployTrId(responseDict.get("ClusterDeployTransactionId"));
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_SYNC_FAILURE),
                            String.class, String.valueOf(message.getFrom().getNodeId()));
                }
                break;

            case "Cluster-App-Conf-Finalize-Response" :
                if(HelperUtils.getIntValueFromString(responseDict.get("ClusterAppConfFinalizeReponse")) == 1){
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_SWITCH_SUCCESS),
                            String.class, String.valueOf(message.getFrom().getNodeId()));
                }
                else{
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_SWITCH_FAILURE),
                            String.class, String.valueOf(message.getFrom().getNodeId()));
                }

                break;

            case "Cluster-App-Conf-Rollback-Response" :
                // The wrapper is built once and passed with both outcomes, so the receiver gets
                // the full response either way.
                HashMapStringWrapper wrapper = new HashMapStringWrapper(responseDict);
                if(HelperUtils.getIntValueFromString(responseDict.get("ClusterAppConfRollbackStatus")) == 1){
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_ROLLBACK_SUCESS),
                            HashMapStringWrapper.class, wrapper);
                }
                else{
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_ROLLBACK_FAILURE),
                            HashMapStringWrapper.class, wrapper);
                }

                break;

            case "Cluster-App-Conf-Apply-Request":
                // Both versions are read here, and the device version keeps a placeholder if it
                // cannot be read. A placeholder or an empty peer version leads to app sync being
                // skipped while HA setup is in progress.
                String peerSoftwareVersion = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getMasterDeviceVersion();
                String deviceVersion = "deviceVersionUnAvailable";
                try {
                    deviceVersion = com.cisco.ngfw.utils.Util.getDeviceSoftwareVersion();
                } catch (IOException e) {
                    logger.error("Unable to find the device software version");
                }
                // During HA setup, a peer version that is missing, empty or not compatible skips
                // the app sync. Success is then reported anyway, so the peer does not stall.
                if (DeploymentInfo.getDeploymentInfo().isHaSetupInProgress() &&
                        (peerSoftwareVersion == null || peerSoftwareVersion.isEmpty() ||
                                !com.cisco.ngfw.configdispatcher.utils.StringUtils.isAppSyncAllowed(peerSoftwareVersion, deviceVersion))) {
                    logger.info("Peer software version mismatch : peerVersion : " + peerSoftwareVersion
                            + ", this node version : " + deviceVersion +". Skipping App sync.");
                    logger.info("Sending Cluster-App-Conf-Apply-Response as success");
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_APP_CONFIG_APPLY_SUCCESS));
                } else {
                    logger.debug("Allowing App sync : peerVersion : " + peerSoftwareVersion +
                            ", this node version : " + deviceVersion);
                    // The KP path is taken only on KP and only when a non-empty transaction id is
                    // present; otherwise the plain apply trigger carries just the file name.
                    if(com.cisco.ngfw.utils.Util.isKP() && null != responseDict.get("ClusterDeployTransactionId") && !responseDict.get("ClusterDeployTransactionId").isEmpty()){
                        // valueOf throws IllegalArgumentException if the stored deployment type is
                        // null or is not a constant of this enum.
                        if(EnumeratedDeploymentTypes.valueOf(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getDeploymentType()) ==
                                EnumeratedDeploymentTypes.SSP_FTD_HA_DEPLOY){
                            StartDeployment startDeployment = new StartDeployment();
                            startDeployment.setDeploymentDatabase(responseDict.get("ClusterFileCopyFileName"));
                            // parseLong throws NumberFormatException on a non-numeric id. The
                            // empty case is already excluded by the check above.
                            startDeployment.setTransactionId(Long.parseLong(responseDict.get("ClusterDeployTransactionId")));
                            // The id is saved in the global state so a later failure response can
                            // be tied to this deployment.
                            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setKpStandbyDeployTrId(responseDict.get("ClusterDeployTransactionId"));
                            responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SSP_DEPLOY_REQUEST_RECIEVED),
                                    StartDeployment.class, startDeployment);
                        }
                        else
                            responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_APPLY_TRIGGER_FOR_KP), String.class, responseDict.get("ClusterFileCopyFileName"), String.class, responseDict.get("ClusterDeployTransactionId"));
                    }
                    else
                        responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_APPLY_TRIGGER), String.class, responseDict.get("ClusterFileCopyFileName"));
                }
                break;

            case  "Cluster-App-Conf-Finalize-Request":
                responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_APP_CONFIG_FINALIZE_TRIGGER),
                        String.class, responseDict.get("ClusterFileCopyFileName"));
                break;

            case "Cluster-App-Conf-Rollback-Request":
                // The same KP and transaction id rule as the apply request decides whether the
                // rollback carries the transaction id.
                if(com.cisco.ngfw.utils.Util.isKP() && null != responseDict.get("ClusterDeployTransactionId") && !responseDict.get("ClusterDeployTransactionId").isEmpty()){
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_APP_CONFIG_ROLLBACK_TRIGGER_FOR_KP),
                        String.class, responseDict.get("ClusterFileCopyFileName"),
                        String.class, responseDict.get("ClusterDeployTransactionId"));
                }
                else
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_APP_CONFIG_ROLLBACK_TRIGGER),
                        String.class, responseDict.get("ClusterFileCopyFileName"));
                break;

            case "Start-Config-Sequence":
            	responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_START_CONFIG_TRIGGER));
                break;

            case "End-Config-Sequence":
                // An HA active node handles the end notification coming from the standby. Every
                // other mode ends the deployment and may first stop rsync pulls.
                if (DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE){
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_HA_ACTIVE_HANDLE_DEPLOYMENT_END_NOTIFICATION_FROM_STANDBY));
                }
                else{
                    // Kill all rsync pulls of the policy bundle when rsync replication is enabled
                    logger.debug("Rsync based File Transfer Enabled:" + NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync", "false"));
                    // Only the exact string "true" turns on rsync cleanup; the property defaults
                    // to "false".
                    if (NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync", "false").equals("true")) {
                        RsyncUtil.killAllConfigBundlePulls("policy-bundle.tgz");
                        logger.debug("Rsync: Killed all policy bundle pulls");
                    }
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_DEPLOYMENT_END_NOTIFICATION));
                }
                break;

            case "Cluster-Ssp-Deploy-Request":
                StartDeployment startDeployment = new StartDeployment();
                startDeployment.setDeploymentDatabase(responseDict.get("ClusterSspDeployDatabaseName"));
                // parseLong throws NumberFormatException if the transaction id is missing or not
                // numeric, and that exception leaves this method.
                startDeployment.setTransactionId(Long.parseLong(responseDict.get("ClusterSspDeployTransactionId")));
                responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SSP_DEPLOY_REQUEST_RECIEVED),
                        StartDeployment.class, startDeployment);
                break;

            case "Cluster-Ssp-Rollback-Request":
                DeploymentStatus deploymentStatus = new DeploymentStatus();
                deploymentStatus.setTransactionId(Long.parseLong(responseDict.get("ClusterSspDeployTransactionId")));
                // Long.valueOf throws NumberFormatException on a missing or non-numeric timestamp,
                // just as parseLong does for the transaction id above.
                deploymentStatus.setTimestamp(Long.valueOf(responseDict.get("ClusterSspRollbackDeployStatusTimestamp")));
                responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SSP_ROLLBACK_TRIGGER),
                        DeploymentStatus.class, deploymentStatus);
                break;

            case "Cluster-Ssp-Rollback-Response":
                String responseJson = responseDict.get("ClusterSspRollbackResponseObject");
                responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SSP_ROLLBACK_RESPONSE_RECIEVED),
                        String.class, responseJson);
                break;

            case "Cluster-Ssp-Deploy-Response":
                String clusterSspDeployResponseObject = responseDict.get("ClusterSspDeployResponseObject");

                // The response object is forwarded unchanged with both outcomes; only the status
                // field picks the trigger.
                if(HelperUtils.getIntValueFromString(responseDict.get("ClusterSspDeployResponseStatus")) == 1)
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SSP_DEPLOY_SUCCESS),
                            String.class, clusterSspDeployResponseObject);
                else
                {
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SSP_DEPLOY_FAILURE),
                            String.class, clusterSspDeployResponseObject);
                }
                break;

            // Unknown message names produce no trigger and are logged as errors below.
            default:
                break;
        }
        // A null result is logged at error level with both dictionaries. This includes the
        // intended null for a successful app sync done response.
        if (responseTrigger == null)
        {
        logger.error(StringUtils.serializeStringMap(errorDict));
        logger.error(StringUtils.serializeStringMap(responseDict));
            logger.info("Unable to create trigger for clustering message");
        }
        return responseTrigger;
    }
}
