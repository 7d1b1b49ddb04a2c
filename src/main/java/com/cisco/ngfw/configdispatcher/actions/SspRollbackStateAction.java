/*
 * Restores the saved platform (SSP) settings for a failed deployment transaction, then queues the
 * next state-machine trigger on the shared deque so the dispatcher keeps moving. The rollback
 * content is looked up by transaction id through Hibernate and, when present, sent as a PUT
 * through the SspRestCommunicator singleton. In any mode other than single-device or HA standby,
 * the request is instead forwarded to the standby peer through the Lina communicator, and the
 * DeploymentStatus is kept in a field. The standby's later JSON reply is handled by
 * processClusterSspRollbackResponseFromStandBy, which reuses that stored status. The triggerGlobal
 * field carries the next trigger from the entry methods to
 * insertTriggerForSingleOrStandbyDeviceMode, so both must run on the same instance in that order.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.configdispatcher.communicators.SspRestCommunicator;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.messages.ClusterSspRollbackInfo;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.RestRequest;
import com.cisco.ngfw.mysqltables.SspRollbackRecord;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.delegates.Action2;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Implements both one-argument and two-argument stateless4j actions, so the state machine can
 * invoke it with just the DeploymentStatus or with the status plus the trigger to fire afterwards.
 */
public class SspRollbackStateAction extends CommunicatorAwareAction
        implements Action1<DeploymentStatus>, Action2<DeploymentStatus, ResponseTrigger> {

    /**
     * Next trigger to queue once a rollback completes. It is set by both doIt methods and by
     * rollbackSspOnActive, and read by insertTriggerForSingleOrStandbyDeviceMode.
     */
    private ResponseTrigger triggerGlobal;
    /**
     * Status whose rollback was forwarded to the standby, kept so the standby's later reply can
     * append errors to it. It stays null until doIt(depStat, trigger) or rollbackSspOnStandby has
     * run.
     */
    private DeploymentStatus deploymentStatus;
	
    private static final Logger logger = Logger.getLogger(SspRollbackStateAction.class);

	public SspRollbackStateAction(LinaCommunicatorInterface linaCommunicator,
                                  CcmCommunicatorInterface ccmCommunicator,
                                  AppCommunicatorInterface appCommunicator,
                                  BlockingDeque<ResponseTrigger> deque) {

		super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
	}

	@Override
	public void doIt(DeploymentStatus depStat) {
        try {
            // When no rollback record exists, iniConfig is null and no PUT is sent, but the status
            // update and trigger selection below still run.
            String iniConfig = getIniConfig(depStat.getTransactionId());
            RestRequest resReq = new RestRequest();
            if (null != iniConfig) {
                resReq.setRequest(iniConfig);
                SspRestCommunicator.getInstance().handlePutRequest(resReq);
            }
            // Marks the deployment as failed whether or not a PUT was sent, and stamps the current
            // time in milliseconds.
            depStat.setStatus(DeploymentStatus.Status.FAILURE);
            depStat.setLog(depStat.getLog() + "\nPlatform settings were successful.");
            depStat.setTimestamp(System.currentTimeMillis());

            // Single-device mode goes to the clean state, while HA active releases Lina. The
            // deployment type is checked only when neither mode matches.
            EnumeratedDeploymentModes deploymentMode = DeploymentInfo.getDeploymentInfo().getDeploymentMode();
            if (deploymentMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
                triggerGlobal = new ResponseTrigger(
                        FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE),
                        DeploymentStatus.class, depStat);
            } else if (deploymentMode == EnumeratedDeploymentModes.HA_ACTIVE) {
                triggerGlobal = new ResponseTrigger(
                        FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_RELEASE_LINA_TRIGGER),
                        DeploymentStatus.class, depStat);
            }
            else if (EnumeratedDeploymentTypes.valueOf(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getDeploymentType())
                    == EnumeratedDeploymentTypes.SSP_FTD_HA_DEPLOY) {
                triggerGlobal = new ResponseTrigger(
                        FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_PKG_UNARCHIVE_FAILURE),
                        DeploymentStatus.class, depStat);
            } else {
                triggerGlobal = new ResponseTrigger(
                        FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE),
                        DeploymentStatus.class, depStat);
            }
            // The queued trigger is whichever branch above assigned triggerGlobal. If no other
            // branch matched, GOTO_CLEAN_STATE is queued.
            insertResponseTriggerIntoQ(triggerGlobal);
        }
        catch (Exception e) {
                // Any exception from the lookup, the PUT or valueOf is logged, and
                // GOTO_CLEAN_STATE is still queued, so the state machine always receives a trigger
                // from this method.
                logger.error("Exception occurred while doing the ssp rollback action", e);
                depStat.setLog(depStat.getLog() + "\n Catastrophic Failure - SSP Rollback was failed. Please refer policy_deployment.log file for more details;");
                triggerGlobal = new ResponseTrigger(
                        FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE),
                            DeploymentStatus.class, depStat);
                insertResponseTriggerIntoQ(triggerGlobal);
        }
    }

    @Override
	public void doIt(DeploymentStatus depStat, ResponseTrigger trigger) {
        try {

            // Both fields are stored first because the standby-response handler and
            // insertTriggerForSingleOrStandbyDeviceMode read them later rather than taking them as
            // arguments.
            this.deploymentStatus = depStat;
            EnumeratedDeploymentModes deploymentMode = DeploymentInfo.getDeploymentInfo().getDeploymentMode();
            triggerGlobal = trigger;
            // Single-device and HA standby modes roll back locally. Any other mode forwards to the
            // peer and queues nothing here; if the peer link check fails, nothing is sent either.
            if (deploymentMode != EnumeratedDeploymentModes.SINGLE_DEVICE_MODE && deploymentMode != EnumeratedDeploymentModes.HA_STANDBY ) {
                processAndSendDeploymentStatusForHaStandByDeviceMode(depStat);
            } else {
                RestRequest rollbackResponse = rollbackSsp(depStat);
                // rollbackSsp returns the same object it passed to the PUT, so its error fields
                // are read here. They are copied only when the code is non-null and non-empty.
                if (null != rollbackResponse.getErrorCode() && !rollbackResponse.getErrorCode().isEmpty()) {
                    depStat.setErrorCode(rollbackResponse.getErrorCode());
                    depStat.setErrorString(rollbackResponse.getErrorString());
                }
                depStat.setStatus(DeploymentStatus.Status.FAILURE);
                depStat.setLog(depStat.getLog() + "\nPlatform settings were successful.");
                depStat.setTimestamp(System.currentTimeMillis());
                insertTriggerForSingleOrStandbyDeviceMode();

            }
        } catch (Exception e) {
            logger.error("Exception occurred while doing the ssp rollback action", e);
            depStat.setLog(depStat.getLog() + "\n Catastrophic Failure - SSP Rollback was failed. Please refer policy_deployment.log file for more details;");
            // Only the local parameter is replaced here, so triggerGlobal keeps the trigger that
            // was passed in.
            trigger = new ResponseTrigger(
                    FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE),
                    DeploymentStatus.class, depStat);
            insertResponseTriggerIntoQ(trigger);
        }
    }

    /**
     * Same flow as the two-argument doIt but without a trigger argument.
     * insertTriggerForSingleOrStandbyDeviceMode therefore queues whatever triggerGlobal already
     * holds from an earlier call on this instance, or nothing if it is null.
     */
    public void rollbackSspOnStandby(DeploymentStatus depStat) {
        try {
            this.deploymentStatus = depStat;
            EnumeratedDeploymentModes deploymentMode = DeploymentInfo.getDeploymentInfo().getDeploymentMode();
            if (deploymentMode != EnumeratedDeploymentModes.SINGLE_DEVICE_MODE && deploymentMode != EnumeratedDeploymentModes.HA_STANDBY ) {
                processAndSendDeploymentStatusForHaStandByDeviceMode(depStat);
            } else {
                RestRequest rollbackResponse = rollbackSsp(depStat);
                if (null != rollbackResponse.getErrorCode() && !rollbackResponse.getErrorCode().isEmpty()) {
                    depStat.setErrorCode(rollbackResponse.getErrorCode());
                    depStat.setErrorString(rollbackResponse.getErrorString());
                }
                depStat.setStatus(DeploymentStatus.Status.FAILURE);
                depStat.setLog(depStat.getLog() + "\nPlatform settings were successful.");
                depStat.setTimestamp(System.currentTimeMillis());
                insertTriggerForSingleOrStandbyDeviceMode();
            }
        } catch (Exception e) {
            logger.error("Exception occurred while doing the ssp rollback action", e);
            depStat.setLog(depStat.getLog() + "\n Catastrophic Failure - SSP Rollback was failed. Please refer policy_deployment.log file for more details;");
            ResponseTrigger trigger = new ResponseTrigger(
                    FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE),
                    DeploymentStatus.class, depStat);
            insertResponseTriggerIntoQ(trigger);
        }
    }

    /**
     * Always returns a new RestRequest. When no rollback record matches, setRequest is never
     * called and no PUT is made.
     */
    private RestRequest rollbackSsp(DeploymentStatus depStat) {
        String iniConfig = getIniConfig(depStat.getTransactionId());
        RestRequest resReq = new RestRequest();
        if (null != iniConfig) {
            resReq.setRequest(iniConfig);
            SspRestCommunicator.getInstance().handlePutRequest(resReq);
        }
        return resReq;
    }

    /**
     * Queues SEND_SSP_ROLLBACK_RESP_TRIGGER carrying both the status and the RestRequest result,
     * so the state handling it has the error fields to report. Any exception falls back to
     * GOTO_CLEAN_STATE.
     */
    public void rollbackSspAndSendResponse(DeploymentStatus depStat) {
        try {
            logger.debug("rollbackSspAndSendResponse method invoked");
            RestRequest resResponse = rollbackSsp(depStat);
            ResponseTrigger trigger = new ResponseTrigger(
                    FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SEND_SSP_ROLLBACK_RESP_TRIGGER),
                    DeploymentStatus.class, depStat, RestRequest.class, resResponse);
            insertResponseTriggerIntoQ(trigger);
        }
        catch (Exception e) {
            logger.error("Exception occurred while doing the ssp rollback action", e);
            depStat.setLog(depStat.getLog() + "\n Catastrophic Failure - SSP Rollback was failed. Please refer policy_deployment.log file for more details;");
            ResponseTrigger trigger = new ResponseTrigger(
                    FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE),
                    DeploymentStatus.class, depStat);
            insertResponseTriggerIntoQ(trigger);
        }
    }

    /**
     * Chooses what to queue from the type of triggerGlobal's parameter. A DeploymentStatus or
     * EnumeratedStates parameter requeues the trigger unchanged, and a HashMapStringWrapper
     * becomes APP_FAILED_TRIGGER carrying the same map. A null trigger, a null parameter or any
     * other type queues nothing.
     */
    private void insertTriggerForSingleOrStandbyDeviceMode() {
        logger.info("Inserting failed trigger for Single Device mode");
        if (triggerGlobal != null && triggerGlobal.getTriggerParam() != null) {
            if (triggerGlobal.getTriggerParam() instanceof DeploymentStatus) {
                insertResponseTriggerIntoQ(triggerGlobal);
            } else if (triggerGlobal.getTriggerParam() instanceof EnumeratedStates) {
                insertResponseTriggerIntoQ(triggerGlobal);
            } else if (triggerGlobal.getTriggerParam() instanceof HashMapStringWrapper) {
                HashMapStringWrapper hashMapStringWrapper = (HashMapStringWrapper)triggerGlobal.getTriggerParam();
                insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.APP_FAILED_TRIGGER),
                        HashMapStringWrapper.class, hashMapStringWrapper));
            }
        }
    }

    /**
     * Performs the local rollback with the caller's next trigger, skipping the mode check. It has
     * no catch block, so an exception from the lookup or the PUT propagates to the caller.
     */
    public void rollbackSspOnActive(DeploymentStatus depStat,ResponseTrigger nextTrigger) {
        this.triggerGlobal = nextTrigger;
        RestRequest rollbackResponse = rollbackSsp(depStat);
        if (null != rollbackResponse.getErrorCode() && !rollbackResponse.getErrorCode().isEmpty()) {
            depStat.setErrorCode(rollbackResponse.getErrorCode());
            depStat.setErrorString(rollbackResponse.getErrorString());
        }
        depStat.setStatus(DeploymentStatus.Status.FAILURE);
        depStat.setLog(depStat.getLog() + "\nPlatform settings were successful.");
        depStat.setTimestamp(System.currentTimeMillis());
        insertTriggerForSingleOrStandbyDeviceMode();
    }

	/**
	 * Returns the stored rollback content for the transaction, or null when no record matches.
	 */
	private String getIniConfig(long transactionId) {
        SspRollbackRecord sspRec = getRecordByTransactionId(transactionId);
        if (null != sspRec) {
            return sspRec.getRollbackContent();
        } else {
            return null;
        }

    }

    /**
     * Opens a new session for each lookup, and the finally block closes it even if the query
     * throws. Hibernate's uniqueResult returns null when no row matches and throws
     * NonUniqueResultException when more than one does.
     */
    protected SspRollbackRecord getRecordByTransactionId(long transactionId) {
        Session session = AppLauncher.getSessionFactory().openSession();
        SspRollbackRecord record = null;
		try {

            session.beginTransaction();

            Query query = session.createQuery("from SspRollbackRecord where transactionId= :transactionId");
            query.setLong("transactionId", transactionId);
            record = (SspRollbackRecord)query.uniqueResult();
            session.disconnect();
        } finally {
            session.close();

        }
        return record;
    }

    /**
     * Sends the rollback request to the HA standby only when the peer communication check reports
     * success; otherwise it returns without sending anything.
     */
    private void processAndSendDeploymentStatusForHaStandByDeviceMode(DeploymentStatus deploymentStatus) {

        if (ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().checkIfCommunicationToPeerIsSuccess()) {
            getLinaCommunicator().sendSspRollbackRequestToHAStandby(deploymentStatus);
        }

    }

    /**
     * Relies on the deploymentStatus field set by an earlier doIt(depStat, trigger) or
     * rollbackSspOnStandby on this instance. A null or empty reply is ignored entirely and queues
     * no trigger.
     */
    public void processClusterSspRollbackResponseFromStandBy(String responseJson) {
        ClusterSspRollbackInfo clusterSspRollbackResponse = null;
        DeploymentStatus deplStatus = this.deploymentStatus;
        logger.debug("Response json is: " + responseJson);

        if (null != responseJson && !responseJson.isEmpty()) {
            try {
                clusterSspRollbackResponse =  ClusterSspRollbackInfo.fromJson(responseJson);
            }
            catch (Exception e) {
                // A parse error is only logged, leaving the response null, so the reply is then
                // recorded as a standby failure below.
                logger.error("Error while parsing Cluster ssp rollback response",e);
            }

            if (null == clusterSspRollbackResponse) {
                // Error text is appended to the existing string. If that string was null, Java
                // concatenation makes the result begin with the literal text null.
                deplStatus.setErrorString(deplStatus.getErrorString()+ "\nStandby node rollback failed.");
            }
            else if (null != clusterSspRollbackResponse.getErrCode() && !clusterSspRollbackResponse.getErrCode().isEmpty()) {
                deplStatus.setErrorString(deplStatus.getErrorString()+ "\n"+clusterSspRollbackResponse.getErrMsg());
            }

            // The default follow-up is ROLLBACK_APP. When the Lina-failure flag is set, it is
            // cleared and FAILURE is used instead, so the flag redirects one rollback only.
            ResponseTrigger nextTrigger = new ResponseTrigger(FsmTriggerSingletonFactory
                    .getTrigger(EnumeratedTrigger.ROLLBACK_APP),
                    DeploymentStatus.class, deplStatus);
           if(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().isLinaFailureOnActive()) {
                ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setLinaFailureOnActive(false);
                nextTrigger  =
                        new ResponseTrigger(FsmTriggerSingletonFactory
                                        .getTrigger(EnumeratedTrigger.FAILURE),
                                DeploymentStatus.class, deplStatus);
            }
            // The follow-up trigger travels as a second parameter, in the same status-plus-trigger
            // shape that rollbackSspOnActive accepts.
            insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SSP_ROLLBACK_AFTER_CONFIG_FAILURE_ON_ACTIVE),
                    DeploymentStatus.class, deplStatus, ResponseTrigger.class, nextTrigger));

        }
    }

    /**
     * Applies the same follow-up choice and queueing as the standby-response path, but without
     * waiting for a standby reply. It works on the status passed in rather than on the stored
     * field.
     */
    public void processSspFtdHARollback(DeploymentStatus depStat) {
        DeploymentStatus deplStatus = depStat;
        ResponseTrigger nextTrigger = new ResponseTrigger(FsmTriggerSingletonFactory
                .getTrigger(EnumeratedTrigger.ROLLBACK_APP),
                DeploymentStatus.class, deplStatus);
        if (ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().isLinaFailureOnActive()) {
            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setLinaFailureOnActive(false);
            nextTrigger =
                    new ResponseTrigger(FsmTriggerSingletonFactory
                            .getTrigger(EnumeratedTrigger.FAILURE),
                            DeploymentStatus.class, deplStatus);
        }
        insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(
                EnumeratedTrigger.SSP_ROLLBACK_AFTER_CONFIG_FAILURE_ON_ACTIVE),
                DeploymentStatus.class, deplStatus, ResponseTrigger.class, nextTrigger));
    }
}
