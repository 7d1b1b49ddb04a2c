/*
 * Reads the current SSP configuration over REST before a deployment, saves it with the transaction
 * id as a rollback record, and then queues the SSP deploy trigger carrying the same
 * StartDeployment message. doIt drives the flow: getRollbackUrl opens a deployment database
 * connection lazily into the dbHandler field, and doIt's finally block closes and clears it
 * whenever it is set. Every failure path goes through markDeployFailureGoToInitState, which builds
 * a failure status, keeps it for goToCleanState and reports it according to the deployment mode.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.communicators.SspRestCommunicator;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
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

import java.sql.SQLException;
import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * Fetches the current SSP content before a deployment, stores it as rollback content and then
 * triggers the SSP deployment. On failure it reports the error according to the Single/Active/Standby mode.
 */
public class SaveSspContentStateAction extends CommunicatorAwareAction implements Action1<StartDeployment> {
	/**
	 * Set at the start of doIt; getRollbackUrl, saveRollbackContent and
	 * markDeployFailureGoToInitState all read it, so they only work after doIt has stored the
	 * message.
	 */
	private StartDeployment startDeploymentMsg;
	private ResponseTrigger trigger;
	private DeploymentDbHandler dbHandler;

	private static final Logger logger = Logger.getLogger(SaveSspContentStateAction.class);
	/**
	 * Holds the status of the last failure; it stays null until markDeployFailureGoToInitState
	 * runs, so goToCleanState before any failure queues a null payload.
	 */
	private DeploymentStatus deploymentStatusGlobal = null;

	public SaveSspContentStateAction(LinaCommunicatorInterface linaCommunicator, CcmCommunicatorInterface ccmCommunicator, AppCommunicatorInterface appCommunicator, BlockingDeque<ResponseTrigger> deque) {
		super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
	}

	@Override
	public void doIt(StartDeployment startDeployment) {

		try {
			this.startDeploymentMsg = startDeployment;

			// A failed database connect throws here and is caught below, where it is reported as
			// SSPERROR503.
			String url = getRollbackUrl();

			logger.debug("URL for get request during deployment: " + url);
			RestRequest getReq = new RestRequest();
			getReq.setUrn(url);
			// The communicator writes its result into getReq itself, either as a response or as
			// error code and string, which the branches below read.
			SspRestCommunicator.getInstance().handleGetRequest(getReq);
			String sspRollbackContent = null;

			// Only a non-null, non-empty response counts as success; a null or empty body falls
			// through to the error branches.
			if (null != getReq.getResponse() && !getReq.getResponse().isEmpty()) {
				sspRollbackContent = getReq.getResponse();
				// The stored rollback content is the text returned by mergePasswordFields, not the
				// raw GET response.
				sspRollbackContent = SspPlugin.mergePasswordFields(sspRollbackContent);
				saveRollbackContent(sspRollbackContent);
				// The deploy trigger is queued only after the record is saved; if saving throws,
				// the catch reports a failure instead.
				trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SSP_DEPLOY_TRIGGER), StartDeployment.class, startDeploymentMsg);
				insertResponseTriggerIntoQ(trigger);
			} else if (getReq.getErrorCode() != null && getReq.getErrorString() != null) {
				markDeployFailureGoToInitState(getReq.getErrorCode(), getReq.getErrorString());
			} else {
				markDeployFailureGoToInitState(SspErrorsEnum.SSPERROR102.getErrorCode(), SspErrorsEnum.SSPERROR102.getErrorString());
			}
		} catch (Exception e) {
			// Any exception from the database, the REST call or the record save ends here, with
			// the exception message used as the error string.
			logger.error("Exception while reading sqlite db", e);
			markDeployFailureGoToInitState(SspErrorsEnum.SSPERROR503.getErrorCode(), e.getMessage());
		} finally {
			// Closes the connection opened by getRollbackUrl and nulls the field, so the next doIt
			// connects again.
			if (null != dbHandler) {
				dbHandler.disconnect();
				dbHandler = null;
			}
		}
	}

	private String getRollbackUrl() throws SQLException {
		// Within doIt the handler is always null here, because the finally block clears it after
		// each call.
		if (null == dbHandler) {
			String dbName = Util.relocate(StringUtils.getDeploymentDbPath(startDeploymentMsg));
			dbHandler = new DeploymentDbHandler();
			if (!dbHandler.connect(dbName)) {
				throw new SQLException();
			}
		}

		return SspPlugin.getRollbackUrl(dbHandler.getSspUrlList());
	}

	private void saveRollbackContent(String sspRollbackContent) {
		SspRollbackRecord recordToSave = new SspRollbackRecord();
		// Epoch milliseconds at the moment the record is built.
		recordToSave.setTimeStamp(System.currentTimeMillis());
		recordToSave.setTransactionId(startDeploymentMsg.getTransactionId());
		recordToSave.setRollbackContent(sspRollbackContent);
		recordToSave.save();
	}

	/**
	 * This method sends the deployment fail message to the CCM and puts trigger in the same queue to move FSM to the Init state
	 * to start new deployment .
	 * It takes into account if this device is Active or Standby in HA mode
	 */
	protected void markDeployFailureGoToInitState(String errCode, String errStr) {
		// Kept in a field so goToCleanState can send the same status later.
		deploymentStatusGlobal = new DeploymentStatus();
		deploymentStatusGlobal.setErrorCode(errCode);
		deploymentStatusGlobal.setErrorString(errStr);
		deploymentStatusGlobal.setStatus(DeploymentStatus.Status.FAILURE);
		deploymentStatusGlobal.setTimestamp(System.currentTimeMillis());
		deploymentStatusGlobal.setTransactionId(startDeploymentMsg.getTransactionId());
		DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();

		// Single device: the failure goes straight to the CCM and the machine is sent back to the
		// init state.
		if (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
			getCcmCommunicator().sendDeploymentStatus(deploymentStatusGlobal);
			insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_INIT_STATE)));
		} else if (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE) {
			insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_RELEASE_LINA_TRIGGER), DeploymentStatus.class,
					deploymentStatusGlobal));
		} else if (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY) {
			getLinaCommunicator().sendClusterSspDeployStatusMessage(deploymentStatusGlobal);
		}
	}

	/**
	 * Push trigger to state machine to move it to the clean state
	 */
	public void goToCleanState() {
		// Carries deploymentStatusGlobal, which is null unless a failure was recorded earlier.
		ResponseTrigger trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE), DeploymentStatus.class,
				deploymentStatusGlobal);

		insertResponseTriggerIntoQ(trigger);
	}

}
