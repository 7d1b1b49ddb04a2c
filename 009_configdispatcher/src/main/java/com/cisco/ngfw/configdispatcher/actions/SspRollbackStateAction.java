/*
 * Restores the platform (SSP) settings saved for a deployment transaction and then queues the next
 * state-machine trigger. A transaction id is looked up through Hibernate to find the stored
 * rollback content. That content is sent as a PUT through SspRestCommunicator. The
 * DeploymentStatus is then updated, and a ResponseTrigger is put on the deque held by the base
 * class. State passes between calls through the triggerGlobal and deploymentStatus fields and
 * through the shared lina-failure-on-active flag, so a reply from the HA standby can only be
 * processed after a call that stored the status.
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

/***
 * The Class SspRollbackStateAction provides 2 implementations of doIt methods: doIt(status) and doIt(status, trigger).
 * The second form receives the trigger to fire once the ssp rollback is done.
 */
public class SspRollbackStateAction extends CommunicatorAwareAction implements Action1<DeploymentStatus>, Action2<DeploymentStatus, ResponseTrigger> {

	/**
	 * Trigger to queue after a local rollback. It is set by doIt(status, trigger) and
	 * rollbackSspOnActive, overwritten by doIt(status), and read by
	 * insertTriggerForSingleOrStandbyDeviceMode.
	 */
	private ResponseTrigger triggerGlobal;	
	/**
	 * Status stored by doIt(status, trigger) and rollbackSspOnStandby.
	 * processClusterSspRollbackResponseFromStandBy receives only JSON and annotates this same
	 * object, so one of those methods must run first.
	 */
	private DeploymentStatus deploymentStatus;
	private static final Logger logger = Logger.getLogger(SspRollbackStateAction.class);


	/**
	 * The communicators and the deque go to the base class, which owns the queue that
	 * insertResponseTriggerIntoQ writes to.
	 */
	public SspRollbackStateAction(LinaCommunicatorInterface linaCommunicator,
			CcmCommunicatorInterface ccmCommunicator,
			AppCommunicatorInterface appCommunicator,
			BlockingDeque<ResponseTrigger> deque) {

		super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
	}

	/***
	 *  Rolls back ssp and picks the next trigger based on the deployment mode.
	 */
	@Override
	public void doIt(DeploymentStatus depStat) {
		try
		{
			// When no record exists for the transaction, iniConfig is null and no PUT is sent, but
			// the status, the log and the trigger below are still set.
			String iniConfig = this.getIniConfig(depStat.getTransactionId());
			RestRequest resReq = new RestRequest();
			if(null != iniConfig) {
				resReq.setRequest(iniConfig);		
				SspRestCommunicator.getInstance().handlePutRequest(resReq);
			}

			// The status is set to FAILURE whether or not a PUT was made; the state machine gets
			// the outcome from the trigger chosen below.
			depStat.setStatus(DeploymentStatus.Status.FAILURE);
			depStat.setLog(depStat.getLog() + "\n" + "Platform settings were successful." );
			depStat.setTimestamp(System.currentTimeMillis());		
			EnumeratedDeploymentModes deploymentMode = DeploymentInfo.getDeploymentInfo().getDeploymentMode();
			
			// The mode is checked first. The deployment-type check runs only when the mode is
			// neither single-device nor HA active. If no branch matches, GOTO_CLEAN_STATE is
			// queued.
			if (deploymentMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
				triggerGlobal = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE), DeploymentStatus.class, depStat);		

			} else if (deploymentMode == EnumeratedDeploymentModes.HA_ACTIVE) {
				triggerGlobal = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_RELEASE_LINA_TRIGGER), DeploymentStatus.class, depStat);		
			} else if (EnumeratedDeploymentTypes.valueOf(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getDeploymentType()) == EnumeratedDeploymentTypes.SSP_FTD_HA_DEPLOY) {
				triggerGlobal = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_PKG_UNARCHIVE_FAILURE), DeploymentStatus.class, depStat);
			} else {
				triggerGlobal = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE), DeploymentStatus.class, depStat);
			}
			// Exactly one trigger is queued on this path. The branches only decide which one.
			this.insertResponseTriggerIntoQ(triggerGlobal);
		}
		catch(Exception e)
		{
			// Any exception, from the database lookup, the PUT or the mode checks, ends in
			// GOTO_CLEAN_STATE. The status field is left unchanged and only the log grows.
			logger.error("Exception occurred while doing the ssp rollback action", e);			
			depStat.setLog(depStat.getLog() + "\n" + " Catastrophic Failure - SSP Rollback was failed. Please refer action_queue.log file for more details;" );
			triggerGlobal = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE), DeploymentStatus.class, depStat);		
			this.insertResponseTriggerIntoQ(triggerGlobal);
		}

	}

	/**
	 * The trigger supplied by the caller is stored in triggerGlobal and replayed after a local
	 * rollback in single-device or HA standby mode. In any other mode nothing is rolled back here;
	 * the status is forwarded to the standby peer, and its reply is handled later by
	 * processClusterSspRollbackResponseFromStandBy.
	 */
	@Override
	public void doIt(DeploymentStatus depStat, ResponseTrigger trigger) {

		try {
			deploymentStatus = depStat;

			EnumeratedDeploymentModes deploymentMode = DeploymentInfo.getDeploymentInfo().getDeploymentMode();
			this.triggerGlobal = trigger;

			if(deploymentMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
					|| deploymentMode == EnumeratedDeploymentModes.HA_STANDBY) {

				RestRequest rollbackResponse = this.rollbackSsp(depStat);
				
				// The error code is copied only when it is non-null and non-empty, so any error
				// already on depStat is kept when the response carries none.
				if(null != rollbackResponse.getErrorCode() && !rollbackResponse.getErrorCode().isEmpty()) {
				    depStat.setErrorCode(rollbackResponse.getErrorCode());
				    depStat.setErrorString(rollbackResponse.getErrorString());
				}

				depStat.setStatus(DeploymentStatus.Status.FAILURE);
				depStat.setLog(depStat.getLog() + "\n" + "Platform settings were successful." );
				depStat.setTimestamp(System.currentTimeMillis());		
				// The stored trigger is queued according to its parameter type, not the mode.
				this.insertTriggerForSingleOrStandbyDeviceMode();	
			} else {
				// No local PUT is made in this branch. If the peer is unreachable, this call
				// queues nothing.
				this.processAndSendDeploymentStatusForHaStandByDeviceMode(depStat);
			}

		} catch(Exception e) {
			logger.error("Exception occurred while doing the ssp rollback action", e);	
			depStat.setLog(depStat.getLog() + "\n" + " Catastrophic Failure - SSP Rollback was failed. Please refer action_queue.log file for more details;" );

			// The caller's trigger is replaced, so on failure it is never queued; only
			// GOTO_CLEAN_STATE is.
			trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE), DeploymentStatus.class, depStat);	
			this.insertResponseTriggerIntoQ(trigger);
		}

	}

	/**
	 * Works the same as doIt(status, trigger) but leaves triggerGlobal untouched. It therefore
	 * replays whatever trigger an earlier call stored, and queues nothing if that trigger is null.
	 */
	public void rollbackSspOnStandby(DeploymentStatus depStat) {
		try {
			deploymentStatus = depStat;

			EnumeratedDeploymentModes deploymentMode = DeploymentInfo.getDeploymentInfo().getDeploymentMode();

			if(deploymentMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
					|| deploymentMode == EnumeratedDeploymentModes.HA_STANDBY) {

				RestRequest rollbackResponse = this.rollbackSsp(depStat);
				
				if(null != rollbackResponse.getErrorCode() && !rollbackResponse.getErrorCode().isEmpty()) {
				    depStat.setErrorCode(rollbackResponse.getErrorCode());
				    depStat.setErrorString(rollbackResponse.getErrorString());
				}

				depStat.setStatus(DeploymentStatus.Status.FAILURE);
				depStat.setLog(depStat.getLog() + "\n" + "Platform settings were successful." );
				depStat.setTimestamp(System.currentTimeMillis());		
				this.insertTriggerForSingleOrStandbyDeviceMode();	
			} else {
				this.processAndSendDeploymentStatusForHaStandByDeviceMode(depStat);
			}

		} catch(Exception e) {
			logger.error("Exception occurred while doing the ssp rollback action", e);	
			depStat.setLog(depStat.getLog() + "\n" + " Catastrophic Failure - SSP Rollback was failed. Please refer action_queue.log file for more details;" );

			ResponseTrigger trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE), DeploymentStatus.class, depStat);	
			this.insertResponseTriggerIntoQ(trigger);
		}

	}

	/**
	 * This function rollbacks ssp and returns the rollback response
	 * @param depStat Deployment Status object
	 * @return RestRequest - response
	 */
	private RestRequest rollbackSsp(DeploymentStatus depStat) {
		
		// The RestRequest passed to handlePutRequest is itself returned as the response. With no
		// stored record, a fresh request is returned without any PUT.
		String iniConfig = this.getIniConfig(depStat.getTransactionId());
		RestRequest resReq = new RestRequest();
		if(null != iniConfig) {
			resReq.setRequest(iniConfig);
			SspRestCommunicator.getInstance().handlePutRequest(resReq);
		}
		return resReq;
	}

	/**
	 * This function rollbacks ssp and sends a response back with DeploymentStatus and
	 * RestRequest - rollback response encapsulated.
	 * @param depStat Deployment Status object
	 */
	public void rollbackSspAndSendResponse(DeploymentStatus depStat) {
		// depStat's status is not changed here. The status and the rollback response are packed
		// together into SEND_SSP_ROLLBACK_RESP_TRIGGER for the handler to report.
		try {
			logger.debug("rollbackSspAndSendResponse method invoked");
			RestRequest resResponse = this.rollbackSsp(depStat);
			
			ResponseTrigger trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SEND_SSP_ROLLBACK_RESP_TRIGGER), DeploymentStatus.class, 
					depStat, RestRequest.class, resResponse);
			this.insertResponseTriggerIntoQ(trigger);
		
		} catch (Exception e) {
			logger.error("Exception occurred while doing the ssp rollback action", e);	
			depStat.setLog(depStat.getLog() + "\n" + " Catastrophic Failure - SSP Rollback was failed. Please refer action_queue.log file for more details;" );
			
			ResponseTrigger trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE), DeploymentStatus.class, depStat);	
			this.insertResponseTriggerIntoQ(trigger);
		}
	}

	/**
	 * Dispatches on the type of the stored trigger's parameter. A DeploymentStatus or
	 * EnumeratedStates parameter is queued unchanged. A HashMapStringWrapper is wrapped into a new
	 * APP_FAILED_TRIGGER carrying the same map. A null trigger, a null parameter or any other type
	 * queues nothing.
	 */
	private void insertTriggerForSingleOrStandbyDeviceMode() {
		logger.info("Inserting failed trigger for Single Device mode");
		if (triggerGlobal != null && triggerGlobal.getTriggerParam() != null) {
			if (triggerGlobal.getTriggerParam() instanceof  DeploymentStatus) {
				this.insertResponseTriggerIntoQ(this.triggerGlobal);
			} else if (triggerGlobal.getTriggerParam() instanceof  EnumeratedStates) {
				this.insertResponseTriggerIntoQ(this.triggerGlobal);
			} else if (triggerGlobal.getTriggerParam() instanceof HashMapStringWrapper) {
				HashMapStringWrapper hashMapStringWrapper =  (HashMapStringWrapper) triggerGlobal.getTriggerParam();
				this.insertResponseTriggerIntoQ( new ResponseTrigger(
						FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.APP_FAILED_TRIGGER),
						HashMapStringWrapper.class, hashMapStringWrapper));
			}
		}
	}

	/**
	 * Unlike the other entry points, this method has no mode check and no try block, so a database
	 * or PUT exception propagates to the caller and nothing is queued.
	 */
	public void rollbackSspOnActive(DeploymentStatus depStat, ResponseTrigger nextTrigger) {
		this.triggerGlobal = nextTrigger;
		RestRequest rollbackResponse = this.rollbackSsp(depStat);
		
		if(null != rollbackResponse.getErrorCode() && !rollbackResponse.getErrorCode().isEmpty()) {
		    depStat.setErrorCode(rollbackResponse.getErrorCode());
		    depStat.setErrorString(rollbackResponse.getErrorString());
		}

		depStat.setStatus(DeploymentStatus.Status.FAILURE);
		depStat.setLog(depStat.getLog() + "\n" + "Platform settings were successful." );
		depStat.setTimestamp(System.currentTimeMillis());		
		this.insertTriggerForSingleOrStandbyDeviceMode();
	}

	/**
	 * Returns null when no record is stored for the transaction; callers treat that as nothing to
	 * roll back.
	 */
	private String getIniConfig(long transactionId) {
		String iniConfig = null;

		SspRollbackRecord sspRec = this.getRecordByTransactionId(transactionId);

		if(null != sspRec) {
			iniConfig = sspRec.getRollbackContent(); 			
		} 

		return iniConfig;
}

	/**
	 * This method queries the database and returns the SspRollbackRecord stored
	 * for a given transaction id. 
	 * @param transactionId Transaction id which is a unique id for a each deployment.
	 * @return SspRollbackRecord
	 */
	protected SspRollbackRecord getRecordByTransactionId(long transactionId) {
		// A new session is opened on every call and closed in the finally block, even if the query
		// throws.
		Session session = AppLauncher.getSessionFactory().openSession();
		SspRollbackRecord record = null;

		try {
			session.beginTransaction();
			Query query = session.createQuery(
					"from SspRollbackRecord where transactionId= :transactionId");

			query.setLong("transactionId", transactionId);

			// uniqueResult returns null when no row matches, and throws when more than one row has
			// the same transaction id.
			record= (SspRollbackRecord) query.uniqueResult();
			session.disconnect();

		} finally {
			session.close();
		}     

		return record;
	}

	/**
	 * This method sends the ssp rollback request to the HA standby peer, if communication
	 * to the peer is successful.
	 * 
	 * @param deploymentStatus - Status object to send.
	 * 
	 */
	private void processAndSendDeploymentStatusForHaStandByDeviceMode(DeploymentStatus deploymentStatus) {

		// The request goes out only when the shared clustering state reports that peer
		// communication succeeded.
		if(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().
				checkIfCommunicationToPeerIsSuccess()) {
			getLinaCommunicator().sendSspRollbackRequestToHAStandby(deploymentStatus);
		}
	}

	/**
	 * This method is invoked with the response json from the Standby Node. Based on 
	 * the response received checks for whether Standby node rollback failed, instantiates responseTrigger
	 * as "ROLLBACK_APP" (or "FAILURE" on lina failure on active). At last inserts Response trigger into blocking queue. 
	 * @param responseJson
	 */
	public void processClusterSspRollbackResponseFromStandBy(String responseJson) {

		// Relies on the status stored by an earlier doIt(status, trigger) or rollbackSspOnStandby.
		// This method has no other access to it.
		DeploymentStatus deplStatus = deploymentStatus;
		logger.debug("Response json is: " + responseJson);

		// A null or empty reply queues nothing, so the state machine gets no trigger from this
		// call.
		if(null != responseJson && !responseJson.isEmpty()) {
			ClusterSspRollbackInfo clusterSspRollbackResponse = null;
			try {
				// A parse failure is logged and leaves the response null. The next check then
				// treats that as a failed standby rollback.
				clusterSspRollbackResponse = ClusterSspRollbackInfo.fromJson(responseJson);
			} catch (Exception e) {
				logger.error("Error while parsing Cluster ssp rollback response", e);
			}

			if (null == clusterSspRollbackResponse) {
				deplStatus.setErrorString(deplStatus.getErrorString() + "\n" + "Standby node rollback failed.");
			} else if(null != clusterSspRollbackResponse.getErrCode()
					&& !clusterSspRollbackResponse.getErrCode().isEmpty()) {
				deplStatus.setErrorString(deplStatus.getErrorString() + "\n" + clusterSspRollbackResponse.getErrMsg());
			}

			// ROLLBACK_APP is the default next step after the standby has answered.
			ResponseTrigger nextTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.ROLLBACK_APP), DeploymentStatus.class, deplStatus);
			
			// The flag is consumed here: clearing it stops a later rollback from choosing FAILURE
			// again. For example, flag true gives next trigger FAILURE and resets the flag to
			// false.
			if (ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().isLinaFailureOnActive()) {
				ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setLinaFailureOnActive(false);
				nextTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.FAILURE), DeploymentStatus.class, deplStatus);
			}
			
			// The chosen next trigger travels as the second parameter of
			// SSP_ROLLBACK_AFTER_CONFIG_FAILURE_ON_ACTIVE. This matches the parameter pair of
			// rollbackSspOnActive(DeploymentStatus, ResponseTrigger).
			this.insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SSP_ROLLBACK_AFTER_CONFIG_FAILURE_ON_ACTIVE), DeploymentStatus.class, deplStatus, ResponseTrigger.class, nextTrigger));
		}
	}

	/**
	 * This method picks the next trigger ("ROLLBACK_APP", or "FAILURE" on lina failure on active) and
	 * inserts the SSP_ROLLBACK_AFTER_CONFIG_FAILURE_ON_ACTIVE Response trigger into blocking queue. 
	 * @param depStat
	 */
	public void processSspFtdHARollback(DeploymentStatus depStat) {

		// Selects the next trigger the same way as the standby-reply handler but without any
		// reply. No error text is added, and the status is passed through unchanged.
		DeploymentStatus deplStatus = depStat;
		ResponseTrigger nextTrigger = new ResponseTrigger(
				FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.ROLLBACK_APP), DeploymentStatus.class, deplStatus);

		if (ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().isLinaFailureOnActive()) {
			ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setLinaFailureOnActive(false);
			nextTrigger = new ResponseTrigger(
					FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.FAILURE), DeploymentStatus.class, deplStatus);
		}

		this.insertResponseTriggerIntoQ(
				new ResponseTrigger(
						FsmTriggerSingletonFactory.getTrigger(
								EnumeratedTrigger.SSP_ROLLBACK_AFTER_CONFIG_FAILURE_ON_ACTIVE), DeploymentStatus.class,
						deplStatus, ResponseTrigger.class, nextTrigger));
	}
}
