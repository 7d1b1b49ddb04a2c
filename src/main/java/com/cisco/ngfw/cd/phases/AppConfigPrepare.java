/*
 * Runs the prepare step of an application configuration deploy by calling an external Perl script
 * with the policy database path and a PREPARE argument, then maps its exit code to success, export
 * failure or validate failure. phaseExecute first marks the phase and sends a progress status. For
 * node-join sync or manual rollback deploys it also sets a force flag in the deployment database
 * before the script runs. Start and end times are recorded around the script and written to
 * telemetry afterward whatever the outcome. The other overrides filter and route cluster messages,
 * choose named rollback plans and stop a running policy apply on HA abort.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.error.FTDErrorsEnum;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.cd.workflow.RegistryUtil;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedLogTime;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.configdispatcher.utils.TimeUtils;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.PostDeployUtils;
import com.cisco.ngfw.utils.Util;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AppConfigPrepare extends AbstractDeploymentPhase {

	private static Logger logger = Logger.getLogger(AppConfigPrepare.class);

	/**
	 * Static, so it is shared by every instance and subclass and overwritten with the current
	 * policy database path on each executePrepare call.
	 */
	public static String configFilePath = "";
	/**
	 * The padding spaces keep the verb a separate script argument from the path appended just
	 * before it.
	 */
	public static final String PREPARE = " PREPARE ";
	public static String perlPath = " ";
	/**
	 * Holds the result of the latest script run and is replaced on each executePrepare.
	 */
	public LinuxSystemCommand.CommandResult cmdResult = null;

	/**
	 * Exit codes the script returns: 0 for success and 1 for an export failure; any code above 1
	 * is handled as a validate failure.
	 */
	public int SUCCESS = 0;
	public int FAILURE = 1;

	@Override
	public boolean phaseExecute() {

		deploymentContext.getDeploymentStatusMsg().setPhase(PREPARE);
		/* Send Preparing message */
		DeploymentHelper.sendProgressDeploymentStatus(PREPARE, "", getDeploymentContext());
		// The force flag is written before the script runs. If the database update fails, the
		// phase ends here with an error string and the script is never called.
		if (isForceDeployNeeded()) {
			boolean status = updateDeploymentInfoTableWithForceOption();
			if (!status) {
				deploymentContext.getDeploymentStatusMsg().setErrorString("Failed to update DeploymentInfo table with Force option as True");
				return false;
			}
		}
		return executePrepare(getDeploymentContext());

	}

	protected boolean executePrepare(DeploymentContext context) {
		boolean isPrepareSuccess = false;
		// The path comes from the phase's own context field, while status and error details below
		// are written to the context argument.
		configFilePath = deploymentContext.getPolicyDbPath();

		TimeUtils.getInstance().setStartLogTime(EnumeratedLogTime.SENSOR_APPLY_PREPARE_TIME);

		String cmd = DeploymentHelper.getPerlPath() + DeploymentHelper.getPerlAppScriptPath() + configFilePath + PREPARE;
		
		cmd = DeploymentHelper.checkAndAddNiceToCmd(cmd);

		cmdResult = DeploymentHelper.callAppScript(cmd);

		// The end time is taken right after the script returns, so the logged duration covers only
		// the script run and not the status handling.
		TimeUtils.getInstance().setEndLogTime(EnumeratedLogTime.SENSOR_APPLY_PREPARE_TIME);

		logger.trace("Deployment Time in App Config Prepare Phase: "
				+ TimeUtils.getInstance().totalEndToEndTime(EnumeratedLogTime.SENSOR_APPLY_PREPARE_TIME)
				+ " milliseconds");

		// Example: exit 0 returns true, exit 1 records an export failure and exit 3 a validate
		// failure; a negative exit value matches no branch and returns false with no status set.
		if (cmdResult.exitValue == SUCCESS) {

			isPrepareSuccess = true;

			logger.debug("PREPARE App Config - Success");

		} else if (cmdResult.exitValue == FAILURE) {

			isPrepareSuccess = false;
			logger.error("PREPARE App Config "
			+ "Failure in EXPORT: Please refer policy_deployment.log file for more details;");
			context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
			// When the context already reports a Lina event failure, its existing error code and
			// message are left in place and only the FAILURE status is set.
			if (!context.isLinaEventFailure()) {
			DeploymentHelper.setErrorDetailsinContext(FTDErrorsEnum.FTD_SN_001.getErrorCode(),
			FTDErrorsEnum.FTD_SN_001.getErrorString(), "", context);
			updateDeployStatusMsgOnExportFailure(" PrepareExportAppConfigFailed: ", "Please refer policy_deployment.log file for more details;");
			}

		} else if (cmdResult.exitValue > 1) {

			isPrepareSuccess = false;
			logger.error("PREPARE App Config "
			+ "Failure in VALIDATE: Please refer policy_deployment.log file for more details;");
			context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
			if (!context.isLinaEventFailure()) {
			DeploymentHelper.setErrorDetailsinContext(FTDErrorsEnum.FTD_SN_002.getErrorCode(),
			FTDErrorsEnum.FTD_SN_002.getErrorString(), "", context);
			DeploymentHelper.updateDeployStatusOnAppFailure(deploymentContext, " PrepareValidateAppConfigFailed: ",
			"Please refer policy_deployment.log file for more details;",
			"VALIDATE_APP_CONFIG_APPLICATION_FAILURE");
			}
		}
		// Telemetry is written on success and failure alike, using the times recorded around the
		// script.
		updateTelemetryFile();
		return isPrepareSuccess;
	}
	/**
	 * Writes three telemetry entries for this transaction: the start time, the end time and their
	 * difference from TimeUtils, so it must run after both times are set.
	 */
	private void updateTelemetryFile() {
		long tid = deploymentContext.getTransactionId();
		PostDeployUtils.updateTelemetryFile(tid, PostDeployUtils.telemetryType.SNORT_PREPARE_START_TIME_ON_ACTIVE,
				TimeUtils.getInstance().getStartTime(EnumeratedLogTime.SENSOR_APPLY_PREPARE_TIME));
		PostDeployUtils.updateTelemetryFile(tid, PostDeployUtils.telemetryType.SNORT_PREPARE_END_TIME_ON_ACTIVE,
				TimeUtils.getInstance().getEndTime(EnumeratedLogTime.SENSOR_APPLY_PREPARE_TIME));
		PostDeployUtils.updateTelemetryFile(tid, PostDeployUtils.telemetryType.SNORT_PREPARE_DURATION_ON_ACTIVE,
				TimeUtils.getInstance().totalEndToEndTime(EnumeratedLogTime.SENSOR_APPLY_PREPARE_TIME));
	}

	@Override
	public void onError(String error, DeploymentContext context) {

	}

	@Override
	public boolean canPhaseProcessEvent(MessageType msg) {
		// Only an app-conf apply response whose unmarshalled status is 1 is refused; every other
		// message, including apply responses with other statuses, is accepted.
		if (msg.getName().equalsIgnoreCase("Cluster-App-Conf-Apply-Response")) {
			// The cluster tag is added to the message itself before its content is unmarshalled.
			DeploymentHelper.addClusterTagifNotpresent(msg);
			ClusteringMessage clusterinMessage = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(msg.getContent(),
					ClusteringMessage.class);
			int appConfApplyStatus = clusterinMessage.getStatus();
			if (appConfApplyStatus == 1) {
				return false;
			}
		}
		return true;
	}

	// function to listen to the events
	@Override
	public void handleFtdEvent(MessageType msg) {
		// Messages that shouldIgnoreEvent flags for this phase are dropped. Of the rest, an abort
		// request or an app-conf apply or unarchive response aborts the deploy, and anything else
		// goes to the general cluster config handler with this phase.
		boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.APPCONFIGPREPARE.toString(), msg);
		logger.info("TBR isIgnorableEvent :::: " + isIgnorableEvent);
		if (!isIgnorableEvent) {
			if (msg.getName().equalsIgnoreCase("AbortDeployment")
					|| msg.getName().equalsIgnoreCase("Cluster-App-Conf-Apply-Response")
					|| msg.getName().equalsIgnoreCase("Cluster-App-UnArchive-Response")) {
				DeploymentHelper.abortPolicyDeployOnMessage(deploymentContext, msg.getName());
			} else {
				DeploymentHelper.processClusterConfigMessage(deploymentContext, msg, Phases.APPCONFIGPREPARE);
			}
		}
	}

	@Override
	public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {

		// Single-device deploys update the rollback parameters and choose SSP_ONLY_ROLLBACK or
		// DEFAULT_ROLLBACK by Util.isKP(). Other modes choose between the two ACTIVE plans the
		// same way.
		if (context.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
			DeploymentHelper.updateRollbackParams(context);
			if (Util.isKP()) {
				return DeploymentHelper.getRollbackPhases(context, "SSP_ONLY_ROLLBACK");
			} else {
				return DeploymentHelper.getRollbackPhases(context, "DEFAULT_ROLLBACK");
			}
		} else {
			// When the failure occurred on this node, the rollback parameters are tagged with the
			// rollback request message and that request is sent to the cluster before the plan is
			// returned.
			if (DeploymentHelper.isFailureOfHAInCurrentNode(context)) {
				DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Rollback-Request");
				MessageHelper.sendClusterAppConfRollbackRequest(context);
			}
			if (Util.isKP()) {
				return DeploymentHelper.getRollbackPhases(context, "ACTIVE_SSP_ROLLBACK");
			} else {
				return DeploymentHelper.getRollbackPhases(context, "DEFAULT_ACTIVE_ROLLBACK");
			}
		}
	}
	/**
	 * Fills the deployment status message with FAILURE and the transaction id. It adds the error
	 * text, code and positional arguments read from the error message file. If that file's text is
	 * null or empty, only status and transaction id are set.
	 */
	private void updateDeployStatusMsgOnExportFailure(String error, String description) {
		DeploymentStatus deploymentStatusMessage = deploymentContext.getDeploymentStatusMsg();
		HashMap<String, String> errorMap = new HashMap<String, String>();
		errorMap.put(error, description);
		deploymentStatusMessage.setStatus(DeploymentStatus.Status.FAILURE);
		deploymentStatusMessage.setTransactionId(deploymentContext.getTransactionId());
		String excep = StringUtils.readMessage(Constants.ERR_MSG_PATH);
		String progress = StringUtils.readMessage(Constants.PRG_MSG_PATH);
		if (null != excep && !excep.isEmpty()) {
			HashMap<String, Object> progStatus = null;
			if (null != progress && !progress.isEmpty()) {
				progStatus = StringUtils.getHashFromError(progress);
			}
			errorMap.put("DeploymentException", excep);
			HashMap<String, Object> hm = StringUtils.getHashFromError(excep);
			// Expects the parsed error to hold a status map with error_message and a device_error
			// map with error_code and csmArgsList; a missing key ends in an exception when
			// toString or a cast is applied.
			String errorMessage = ((HashMap<Object, Object>) hm.get("status")).get("error_message").toString();
			String progMessage = null;
			if (progStatus != null && !progStatus.isEmpty()) {
				progMessage = ((HashMap<Object, Object>) progStatus.get("status"))
						.get("progress_message").toString();
			}
			if (null != errorMessage && !errorMessage.isEmpty()) {
				if (null != progMessage && !progMessage.isEmpty()) {
					// With a progress message present, the error string becomes the progress text
					// followed by the error on its own line; for example "Copying" and "Disk full"
					// give "Copying\n Disk full \n".
					errorMessage = progMessage.concat("\n " + errorMessage + " \n");
				}
				errorMap.put("errorString", errorMessage);
				deploymentStatusMessage.setErrorString(errorMessage);
			}
			String errorCode = ((HashMap<Object, Object>) ((HashMap<Object, Object>) hm.get("status"))
					.get("device_error")).get("error_code").toString();
			if (null != errorCode && !errorCode.isEmpty()) {
				errorMap.put("errorCode", errorCode);
				deploymentStatusMessage.setErrorCode(errorCode);
			}
			List<HashMap<String, Object>> csmArgsList = (List<HashMap<String, Object>>) ((HashMap<Object, Object>) ((HashMap<Object, Object>) hm
					.get("status")).get("device_error")).get("csmArgsList");
			// The argument maps in csmArgsList are joined into one string by
			// getArgumentStringFromHash and set only when non-empty.
			String posArguments = StringUtils.getArgumentStringFromHash(csmArgsList).toString();
			if (null != posArguments && !posArguments.isEmpty()) {
				errorMap.put("posArguments", posArguments);
				deploymentStatusMessage.setPosArguments(posArguments);
			}
		}
	}

	@Override
	public void handleAbortHaDeploymentInPhase(MessageType abortMsg) {
		// Exceptions from stopping the policy apply are logged and not rethrown, so abort handling
		// never passes an error to its caller.
		try {
			logger.debug("AbortHaDeployment received in AppConfigPrepare phase.");
			RegistryUtil.getInstance().getDeploymentLinuxCmd().handleAbortPolicyApply();
		} catch (Exception e) {
			logger.error("Error during AbortHaDeployment in AppConfigPrepare phase.", e);
		}
	}

	protected boolean isForceDeployNeeded() {
		// Node-join app sync and manual rollback deploys need the force flag; every other
		// deployment type returns false.
		if ((deploymentContext.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS)
				|| (deploymentContext.getDeploymentType() == EnumeratedDeploymentTypes.MANUAL_ROLLBACK)) {
			logger.info("During NodeJoin/ManualRollback, need to update the DeploymentInfo table with Force option as True");
			return true;
		} else {
			return false;
		}
	}

	protected boolean updateDeploymentInfoTableWithForceOption() {

		boolean status = true;
		// Creating instance of DatabaseHandler
		DeploymentDbHandler ddb = new DeploymentDbHandler();

		// The policy database path is passed through Util.relocate before connecting, so the file
		// updated may differ from the path the script receives.
		String currentDbFileName = Util.relocate(deploymentContext.getPolicyDbPath());
		logger.debug("Updating DeploymentInfo table in " + currentDbFileName);

		// Connect to current deployment DB file.
		try {
			// Returns false when connect reports failure or throws SQLException. disconnect runs
			// in finally in every case, including when no connection was made.
			if (!ddb.connect(currentDbFileName)) {
				logger.error("Not able to connect deployment db to update Deployment info table,AC Policy may not be updated properly.");
				status = false;
			} else {
				// Updating DeploymentInfo table with Force option as True to
				// enforce the policy.
				ddb.updateDeploymentInfoTable(true);
				logger.info("Deployment Info table is updated successfully with Force option as True");
			}
		} catch (SQLException e) {
			logger.error("DB Path/Connection Failure :- Check your dB path and make sure the dB exists: "
					+ currentDbFileName, e);
			status = false;
		} finally {
			// Disconnecting current deployment DB file.
			ddb.disconnect();
		}

		return status;
	}
}
