package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.communicators.SspRestCommunicator;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.store.SspConfigTable;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.external.sspconverters.SspPlugin;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.RestRequest;
import com.cisco.ngfw.messages.SspErrorsEnum;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.mysqltables.SspRollbackRecord;
import com.cisco.ngfw.utils.Util;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * Action class for this state (Ssp Deploying)
 *
 */
public class SspDeployStateAction extends CommunicatorAwareAction implements Action1<StartDeployment>{
    private StartDeployment startDeploymentMsg;
    private DeploymentDbHandler dbHandler;
    private static final Logger logger = Logger.getLogger(SspDeployStateAction.class);

    /**
     * Constructor
     *
     * @param linaCommunicator
     * @param ccmCommunicator
     * @param appCommunicator
     * @param queue
     */
    public SspDeployStateAction(LinaCommunicatorInterface linaCommunicator, CcmCommunicatorInterface ccmCommunicator, AppCommunicatorInterface appCommunicator, BlockingDeque<ResponseTrigger> queue) {
        super(linaCommunicator, ccmCommunicator, appCommunicator, queue);
    }

    @Override
    public void doIt(StartDeployment deploymentMsg) {
        try {

            startDeploymentMsg = deploymentMsg;
            //read from the DB and collate the content with metadata.
            List<SspConfigTable> sspConfigList = getSspContentsFromSspConfig();
            String mergedJson = SspRollbackRecord.getIniConfig(startDeploymentMsg.getTransactionId());
            for(SspConfigTable eachSspConf : sspConfigList) {
                // Each SSP_CONFIG row is merged in list order into the JSON carried forward from
                // the previous row, starting from the initial config stored for this transaction.
                // If rows apply overlapping keys, reordering them changes the result.
                mergedJson = SspPlugin.getMergedJson(eachSspConf.getLevel(), mergedJson, eachSspConf.getJsonPayload(), eachSspConf.getOtherKeysJson());
            }
            // A null merge result, including a null initial config with no rows to merge, is
            // reported as SSPERROR400 without any REST call.
            if (null != mergedJson) {
                RestRequest resReq = new RestRequest();
                resReq.setUrn("/api");
                resReq.setRequest(mergedJson);
                SspRestCommunicator.getInstance().handlePutRequest(resReq);
                //For FTD + SSP coupled deployments, a successful SSP deploy moves on to the FTD deployment.
                if (null != resReq.getResponse() && !resReq.getResponse().isEmpty()) { //response obtained from REST
                    // The deployment type string is sanitized before valueOf. An unknown or null
                    // value throws, which the outer catch reports as SSPERROR503.
                    EnumeratedDeploymentTypes deployType = EnumeratedDeploymentTypes.valueOf(StringUtils.sanitize(dbHandler.getDeploymentTypeFromMultiDeviceDeployTable()));
                    if (deployType == EnumeratedDeploymentTypes.SSP_PLUS_FTD_DEPLOY ||
                        deployType == EnumeratedDeploymentTypes.BECOME_HA_PRIMARY || 
                        deployType == EnumeratedDeploymentTypes.SSP_FTD_HA_DEPLOY  ||
                        deployType == EnumeratedDeploymentTypes.BECOME_HA_SECONDARY) {
                        // Coupled SSP and FTD deployment types hand the original StartDeployment
                        // to the FTD stage and return early. No DeploymentStatus is built or sent
                        // here, and the finally block still closes the DB handle.
                        insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.
                                  getTrigger(EnumeratedTrigger.SSP_DEPL_SUCESS_MVTO_FTD_DEPL_TRIGGER), 
                                  StartDeployment.class, deploymentMsg));
                        return;
                    }
                    // The error fields stay unset because constructDeploymentStatus skips null or
                    // empty codes and strings.
                    DeploymentStatus depStat = constructDeploymentStatus(null, null, null, DeploymentStatus.Status.SUCCESS);
                    // Depending on the Device mode either to pair Cluster else finish SSP deployment
                    EnumeratedDeploymentModes  deploymentMode = DeploymentInfo.getDeploymentInfo().getDeploymentMode();
                    if (deploymentMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
                        processAndSendDeploymentStatusForSingleDeviceMode(depStat);
                    } else if ( deploymentMode == EnumeratedDeploymentModes.HA_ACTIVE ) {
                        performSspDeployForStandByInHaActiveDeviceMode(depStat);
                    } else if ( deploymentMode == EnumeratedDeploymentModes.HA_STANDBY ) {
                        processAndSendDeploymentStatusForHaStandByDeviceMode(depStat);
                    } else {
                        // Any mode other than single device, HA active or HA standby releases the
                        // cluster while carrying a SUCCESS status.
                        logger.info("Currently not supported");
                        insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.
                                 getTrigger(EnumeratedTrigger.CLUSTER_RELEASE_LINA_TRIGGER), 
                                  DeploymentStatus.class, depStat));
                    }
                    
                } else if (null == resReq.getResponse() || resReq.getResponse().isEmpty()) {
                    // The error code and string come from the REST request. If they are null or
                    // empty they are left unset on the status.
                    DeploymentStatus depStat = constructDeploymentStatus(resReq.getErrorCode(), resReq.getErrorString(),
                            "SSP Deploy failed, moving to SSP Rollback state", DeploymentStatus.Status.FAILURE);
                    insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.
                            getTrigger(EnumeratedTrigger.SSP_ROLLBACK_TRIGGER), DeploymentStatus.class,depStat));
                }
            } else {
                markDeployFailureGoToInitState(SspErrorsEnum.SSPERROR400.getErrorCode(), SspErrorsEnum.SSPERROR400.getErrorString());
            }
        } catch (Exception e) {
            // This catches the SQL failure from the DB connect, but also exceptions from the
            // merge, the REST call and enum parsing. All of them are reported as SSPERROR503 with
            // the exception message.
            logger.error("Exception while reading sqlite db", e);
            markDeployFailureGoToInitState(SspErrorsEnum.SSPERROR503.getErrorCode(), e.getMessage());
        } finally {
            // The DB handle is opened lazily by getSspContentsFromSspConfig. It is cleared here so
            // the next doIt opens a fresh connection for that call's transaction instead of
            // reusing a closed one.
            if (null != dbHandler) {
                dbHandler.disconnect();
                dbHandler = null;
            }
            
        }
    }


    /**
     * Read the SSP_CONFIG table and obtain the metadata about the deployment.
     *
     */
    private List<SspConfigTable> getSspContentsFromSspConfig() throws SQLException {
        // The handle is reused only while it is non-null. doIt always nulls it in its finally
        // block, so each deployment reconnects using its own message's DB path.
        if(null == dbHandler) {
            // This depends on startDeploymentMsg already being set, so doIt must assign it before
            // calling this method.
            String dbName = Util.relocate(StringUtils.getDeploymentDbPath(startDeploymentMsg));

            dbHandler = new DeploymentDbHandler();
            // A failed connect is turned into an SQLException with no message, which doIt reports
            // as SSPERROR503.
            if (!dbHandler.connect(dbName)) {
                throw new SQLException();
            }
        }
        return dbHandler.getSspConficTableContent();
    }
    
    /**
     * Convenience method to construct a DeploymentStatus message.
     * @param errCode
     * @param errStr
     * @param log
     * @param status
     * @return the constructed DeploymentStatus
     */
    private DeploymentStatus constructDeploymentStatus(String errCode, String errStr, String log, DeploymentStatus.Status status) {
        // Empty error code or string values are treated the same as null and are not set. The
        // timestamp is taken at construction, not at send time.
        DeploymentStatus depStat = new DeploymentStatus();
        if (null != errCode && ! errCode.isEmpty())
            depStat.setErrorCode(errCode);
        if (null != errStr && ! errStr.isEmpty())
            depStat.setErrorString(errStr);
        depStat.setStatus(status);
        depStat.setTimestamp(System.currentTimeMillis());
        depStat.setTransactionId(startDeploymentMsg.getTransactionId());
        depStat.setLog(log);
        return depStat;
    }

    /**
     * When there is a failure in SSP deployment, call this method to mark deployment failure
     * and go to init state (single device mode) or release the cluster otherwise.
     * @param errCode
     * @param errStr
     */
    protected void markDeployFailureGoToInitState(String errCode, String errStr) {
        // In single device mode, CCM gets the failure status and the FSM returns to init. In every
        // other mode, only the cluster-release trigger is queued, carrying the status.
        logger.error("Deployment failure, code:" + errCode + ", string:" + errStr);
        DeploymentStatus depStat = constructDeploymentStatus(errCode, errStr, null, DeploymentStatus.Status.FAILURE);
        if (DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
        //  CCM Communicator - Deployment status message
        getCcmCommunicator().sendDeploymentStatus(depStat);
        //Insert GOTO_INIT_STATE trigger to state machine - the fsm will be waiting in SSP Deploy state
        insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_INIT_STATE)));
        } else {
            insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.
                      getTrigger(EnumeratedTrigger.CLUSTER_RELEASE_LINA_TRIGGER), 
                      DeploymentStatus.class, depStat));
        }
        
    }

    private void processAndSendDeploymentStatusForSingleDeviceMode(DeploymentStatus depStat) {
        logger.info("Inserting GOTO_INIT_STATE trigger for SSP deploy on SingleDevice mode after Deployment success");
        //  CCM Communicator - Deployment status message in Q
        getCcmCommunicator().sendDeploymentStatus(depStat);
        //Insert GOTO_INIT_STATE trigger to state machine - the fsm will be waiting in SspDeployState
        insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_INIT_STATE)));
    }

    private void performSspDeployForStandByInHaActiveDeviceMode(DeploymentStatus depStat) {
        // The status is not sent from here. The saved StartDeployment is forwarded so the same SSP
        // config can be deployed on the standby.
        logger.info("Inserting CLUSTER_PREPARE trigger for SSP deploy on StandBy on HA mode after Deployment success on Active");
        //Insert CLUSTER_PREPARE trigger to state machine - the fsm will be waiting in HaActive
        //With the Recvd StartDeploymentMsg we can deploy SSP on stand-by
        insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.
        		getTrigger(EnumeratedTrigger.CLUSTER_PREPARE), StartDeployment.class,
        		startDeploymentMsg));
    }

    private void processAndSendDeploymentStatusForHaStandByDeviceMode(DeploymentStatus deploymentStatus) {
        // SSP has just been deployed on this stand by device.
        // Haactive has to Notified through Cluster Messaging
        logger.info("Inside processAndSendDeploymentStatusForHaStandByDeviceMode");

        // The active peer is notified through LINA cluster messaging before this node's FSM moves
        // to standby init.
        getLinaCommunicator().sendClusterSspDeployStatusMessage(deploymentStatus);

        logger.debug("Deployment status in standby is : " + deploymentStatus.getStatus().name());
        // Insert GOTO_STANDBY_INIT_STATE trigger to state machine - the fsm will be waiting in Sspdeploy state
        insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.
                getTrigger(EnumeratedTrigger.GOTO_STANDBY_INIT_STATE), DeploymentStatus.class,deploymentStatus));
    }

    /**
     * This API will be invoked when New node deployment SSP. This is a blocking call.
     * @param sspDBFileName
     */
    public void handleSspDeployWhenNewNodeJoinsToCluster(String sspDBFileName) {
        //Read from the file
        BufferedReader br = null;
        StringBuilder json = null;
        try {
            // The whole file is read with newline-terminated lines, so the result always ends in
            // "\n" unless the file is empty.
            br = new BufferedReader(new FileReader(sspDBFileName));
            String line;
            json = new StringBuilder();
            while ((line = br.readLine()) != null) {
                json.append(line);
                json.append("\n");
            }
            br.close();
        } catch (Exception ex) {
            // If reading fails after the builder is created, json stays non-null and the partial
            // content is still sent. Only an open failure leaves json null.
            logger.error("Exception : " + ex);
        } finally {
            try {
                // If the FileReader constructor threw, br is null and this close throws, which is
                // logged rather than propagated.
                br.close();
            } catch (Exception ex) {
                logger.error("Exception in final : " + ex);
            }
        }
        if (json != null) {

            //Apply SSP Conf
            RestRequest restRequest = new RestRequest();
            // No URN is set on this request, unlike the "/api" path used in doIt.
            restRequest.setRequest(json.toString());
            SspRestCommunicator.getInstance().handlePutRequest(restRequest);
            if (null != restRequest.getResponse() && !restRequest.getResponse().isEmpty()) {
                // This runs on the caller's thread and blocks on the REST PUT before queueing
                // either outcome.
                insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.
                        getTrigger(EnumeratedTrigger.SSP_DEPLOY_WHEN_NEW_NODE_JOIN_SUCCESS)));
                return;
            } else {
                //Inserting failure trigger 
                ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setAppConfFailureMsg("Ssp App config Apply failed");
                insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_PKG_UNARCHIVE_FAILURE)));
            }
        } else {
            // File is not read properly add failure to cluster fsm
            insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_PKG_UNARCHIVE_FAILURE)));
        }
    }

    public void handleClusterHoldAbortAndTimeouts(String errorMessage) {
        // This uses the last StartDeployment that doIt stored. Before any doIt call, that value is
        // null.
        handleClusterHoldAbortAndTimeouts(errorMessage, startDeploymentMsg);
    }
    
    @Override
    public void handleClusterHoldTimeout(com.cisco.ngfw.messages.DeploymentStatus status) {
        // This only logs. No trigger is queued, so the FSM state does not change on this timeout.
        logger.error("Cluster-Hold-Timeout received during SSP deployment");
        //Not handled here, only logged.
    }
    
}
