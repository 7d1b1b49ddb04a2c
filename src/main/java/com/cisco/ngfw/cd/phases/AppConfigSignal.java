/*
 * Runs the signal step of an application configuration deploy by calling the same Perl script with
 * the policy database path and a SIGNAL argument. Exit code 0 means success, and any other code
 * marks the deploy failed. phaseExecute marks the phase and sends a progress status before running
 * it. Start and end times around the script go to telemetry on every outcome. The remaining
 * overrides record failure details, choose named rollback plans, filter and route cluster messages
 * and stop a running policy apply on HA abort.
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
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedLogTime;
import com.cisco.ngfw.configdispatcher.utils.TimeUtils;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.PostDeployUtils;
import com.cisco.ngfw.utils.Util;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AppConfigSignal extends AbstractDeploymentPhase {

    private static Logger logger = Logger.getLogger(AppConfigSignal.class);

    /**
     * Static and shared with every instance and subclass, and reset to the current policy database
     * path on each executeSignal.
     */
    public static String configFilePath = "";
    public static final String SIGNAL = " SIGNAL ";
    public static final String ROLLBACK = " ROLLBACK ";
    public static String perlPath = " ";
    public LinuxSystemCommand.CommandResult cmdResult = null;

    public int SUCCESS = 0;
    public int FAILURE = 1;

    @Override
    public boolean phaseExecute() {

	deploymentContext.getDeploymentStatusMsg().setPhase(SIGNAL);
	/* Send Progress message */
	DeploymentHelper.sendProgressDeploymentStatus(SIGNAL, "", getDeploymentContext());

	return executeSignal(getDeploymentContext());
    }

    /**
     * This function executes Signal phase.
     * 
     * @param context
     * @return true on success and false in case of failures
     * 
     */
    protected boolean executeSignal(DeploymentContext context) {
	boolean isConfiSignalSuccess = false;

	logger.info("Executing AppConfigSignal..");

	TimeUtils.getInstance().setStartLogTime(EnumeratedLogTime.SENSOR_APPLY_SIGNAL_TIME);

	// Here the path comes from the context argument, which is also where the failure status is
	// written.
	configFilePath = context.getPolicyDbPath();

	// The spaces around SIGNAL keep it a separate argument after the appended path.
	String cmd = DeploymentHelper.getPerlPath() + DeploymentHelper.getPerlAppScriptPath() + configFilePath + SIGNAL;
	
	cmd = DeploymentHelper.checkAndAddNiceToCmd(cmd);

	cmdResult = DeploymentHelper.callAppScript(cmd);

	TimeUtils.getInstance().setEndLogTime(EnumeratedLogTime.SENSOR_APPLY_SIGNAL_TIME);
	logger.trace("Deployment Time in App Config Apply Phase: "
		+ TimeUtils.getInstance().totalEndToEndTime(EnumeratedLogTime.SENSOR_APPLY_SIGNAL_TIME) + " milliseconds");

	// Only exit 0 succeeds; 1, 2 or a negative value all take the failure branch.
	if (cmdResult.exitValue == SUCCESS) {

	    isConfiSignalSuccess = true;

	    logger.debug("SIGNAL App Config - Success");

	} else {

	    isConfiSignalSuccess = false;
	    context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
	    // If the context already reports a Lina event failure, its error details and status
	    // message are kept and only the FAILURE status is set.
	    if (!context.isLinaEventFailure()) {
	    DeploymentHelper.setErrorDetailsinContext(FTDErrorsEnum.FTD_SN_003.getErrorCode(),
	    FTDErrorsEnum.FTD_SN_003.getErrorString(), "", context);
	    logger.error("SIGNAL App Config "
		    + "Failure: Please refer policy_deployment.log file for more details;");
	    DeploymentHelper.updateDeployStatusOnAppFailure(deploymentContext,
	    " SignalAppConfigFailed: ", "Please refer policy_deployment.log file for more details;",
	    "APPLY_APP_CONFIG_APPLICATION_FAILURE");
	    }
	}
	// Called on both outcomes after the end time is set, so the recorded duration covers the
	// script run.
	updateTelemetryFile();
	return isConfiSignalSuccess;
    }

    /**
     * Writes the start time, end time and duration of the signal run for this transaction to
     * telemetry.
     */
    private void updateTelemetryFile() {
	long tid = deploymentContext.getTransactionId();
	PostDeployUtils.updateTelemetryFile(tid, PostDeployUtils.telemetryType.SNORT_SIGNAL_START_TIME_ON_ACTIVE,
		TimeUtils.getInstance().getStartTime(EnumeratedLogTime.SENSOR_APPLY_SIGNAL_TIME));
	PostDeployUtils.updateTelemetryFile(tid, PostDeployUtils.telemetryType.SNORT_SIGNAL_END_TIME_ON_ACTIVE,
		TimeUtils.getInstance().getEndTime(EnumeratedLogTime.SENSOR_APPLY_SIGNAL_TIME));
	PostDeployUtils.updateTelemetryFile(tid, PostDeployUtils.telemetryType.SNORT_SIGNAL_DURATION_ON_ACTIVE,
		TimeUtils.getInstance().totalEndToEndTime(EnumeratedLogTime.SENSOR_APPLY_SIGNAL_TIME));
    }

    @Override
    public void onError(String error, DeploymentContext context) {
	logger.info("Deployment failed in SIGNAL phase due to " + error);
	// Stores the error text in the context under APP_FAILURE_DETAILS, so it travels with the
	// deployment context.
	context.put("APP_FAILURE_DETAILS", error);
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {

	// Single-device mode updates the rollback parameters and picks a plan that includes the app
	// config signal rollback, with the variant chosen by Util.isKP().
	if (context.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
	    DeploymentHelper.updateRollbackParams(context);
	    if (Util.isKP()) {
		return DeploymentHelper.getRollbackPhases(context, "SSP_PLUS_APPCONFIG_SIGNAL_ROLLBACK");
	    } else {
		return DeploymentHelper.getRollbackPhases(context, "APPCONFIG_SIGNAL_ROLLBACK");
	    }
	} else {
	    // When the failure happened on this node, the rollback parameters are tagged with the
	    // rollback request message and the request is sent to the cluster before an active plan is
	    // chosen.
	    if (DeploymentHelper.isFailureOfHAInCurrentNode(context)) {
		DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Rollback-Request");
		MessageHelper.sendClusterAppConfRollbackRequest(context);
	    }
	    if (Util.isKP()) {
		return DeploymentHelper.getRollbackPhases(context, "ACTIVE_SSP_PLUS_APPCONFIG_SIGNAL_ROLLBACK");
	    } else {
		return DeploymentHelper.getRollbackPhases(context, "ACTIVE_SIGNAL_ROLLBACK");
	    }
	}
    }

    @Override
    public boolean canPhaseProcessEvent(MessageType msg) {
	// Refuses only an app-conf apply response whose status is 1; the cluster tag is added to the
	// message before its content is unmarshalled.
	if (msg.getName().equalsIgnoreCase("Cluster-App-Conf-Apply-Response")) {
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
	// Ignored messages are dropped. Abort requests and app-conf apply or unarchive responses abort
	// the deploy, and other messages go to the cluster config handler for this phase.
	boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.APPCONFIGSIGNAL.toString(), msg);
	if (!isIgnorableEvent) {
	    if (msg.getName().equalsIgnoreCase("AbortDeployment")
		    || msg.getName().equalsIgnoreCase("Cluster-App-Conf-Apply-Response")
		    || msg.getName().equalsIgnoreCase("Cluster-App-UnArchive-Response")) {
		DeploymentHelper.abortPolicyDeployOnMessage(deploymentContext, msg.getName());
	    } else {
		DeploymentHelper.processClusterConfigMessage(deploymentContext, msg, Phases.APPCONFIGSIGNAL);
	    }
	}
    }

    @Override
    public void handleAbortHaDeploymentInPhase(MessageType abortMsg) {
	// Exceptions from stopping the policy apply are logged and kept from the caller.
	try {
	    logger.debug("AbortHaDeployment received in AppConfigSignal phase.");
	    RegistryUtil.getInstance().getDeploymentLinuxCmd().handleAbortPolicyApply();
	} catch (Exception e) {
	    logger.error("Error during AbortHaDeployment in AppConfigSignal phase.", e);
	}
    }
}
