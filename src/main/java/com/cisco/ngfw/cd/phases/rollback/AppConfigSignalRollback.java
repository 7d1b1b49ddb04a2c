/*
 * Rolls back the applied policy by running the Perl app script with the policy database path and a
 * ROLLBACK argument, unless the context flag APP_CONFIG_SIGNAL_ROLLBACK is false. The script's
 * exit value decides the phase result, and the elapsed time is recorded under
 * SENSOR_APPLY_ROLLBACK_TIME. While the phase runs, handleFtdEvent passes relevant cluster
 * messages to the shared helper. getRollbackPhases only logs and returns null.
 */
package com.cisco.ngfw.cd.phases.rollback;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedLogTime;
import com.cisco.ngfw.configdispatcher.utils.TimeUtils;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AppConfigSignalRollback extends AbstractDeploymentPhase
{
	private static Logger logger = Logger.
			getLogger(AppConfigSignalRollback.class);

	/**
	 * Set from callAppScript in phaseExecute; stays null when the phase is skipped or the call
	 * throws.
	 */
	public LinuxSystemCommand.CommandResult cmdResult = null;
	public static final String ROLLBACK = " ROLLBACK ";
	/**
	 * Compared with the script's exit value, so exit value 0 is the only success.
	 */
	public int SUCCESS = 0;
	public int FAILURE = 1;

	public AppConfigSignalRollback() {

	}

	@Override
	public void handleFtdEvent(MessageType msg) {

		boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.APPCONFIG_SIGNAL_ROLLBACK.toString(), msg);

		if (!isIgnorableEvent) {
			DeploymentHelper.processClusterConfigMessage(deploymentContext, msg, Phases.APPCONFIG_SIGNAL_ROLLBACK);
		}
	}

	@Override
	public boolean phaseExecute() {

		DeploymentContext context = getDeploymentContext();
		boolean isAppSignalSuccess = false;
		logger.info("Into APP CONFIG SIGNAL ROLLBACK phase ");

		if (!isAppConfigSignalRollbackRequired(context))
		{
			logger.info("ROLLBACK_REQUIRED is set to false, skipping policy apply rollback in AppConfigSignalRollback phase");
			return true;
		}

		// Setting timer for sending the signal to sensor
		TimeUtils.getInstance().setStartLogTime(EnumeratedLogTime.SENSOR_APPLY_ROLLBACK_TIME);

		// The ROLLBACK constant carries its own spaces, so the policy path and the argument word
		// come out separated.
		String cmd = DeploymentHelper.getPerlPath()	+ DeploymentHelper.getPerlAppScriptPath() + context.getPolicyDbPath() + ROLLBACK;

		try
		{
			cmdResult = DeploymentHelper.callAppScript(cmd);

			// Stopping and logging the timer for sending the signal to sensor
			TimeUtils.getInstance().setEndLogTime(EnumeratedLogTime.SENSOR_APPLY_ROLLBACK_TIME);
			logger.trace("Deployment Time in App Config Rollback Phase: "
					+ TimeUtils.getInstance().totalEndToEndTime(EnumeratedLogTime.SENSOR_APPLY_ROLLBACK_TIME) + " milliseconds");

			if (SUCCESS == cmdResult.exitValue) {
				logger.info("AppConfigSignal Rollback  Successful");
				context.getDeploymentStatusMsg().appendLog("Rollback APP was successful.");
				isAppSignalSuccess = true;
			} else {
				logger.error("AppConfigSignal Rollback failed Please refer policy_deployment.log file for more details;");
				context.getDeploymentStatusMsg().appendLog(" Policy apply Rollback has failed Please refer policy_deployment.log file for more details;");
				isAppSignalSuccess = false;
			}
			// Both script outcomes mark the remote app config and overall status as failure. An
			// exception from the script call skips these updates.
			context.setRemoteAppConfigStatus(DeploymentStatus.Status.FAILURE.toString());
			context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
		}
		catch (Exception ex) {
			logger.error("AppConfigSignal Rollback failed" + ex.getMessage());
			context.getDeploymentStatusMsg().appendLog(" Policy apply Rollback has failed Please refer policy_deployment.log file for more details;");
			isAppSignalSuccess = false;
		}
		return isAppSignalSuccess;
	}

	@Override
	public void onError(String error, DeploymentContext context) {


	}

	/**
	 * Defaults to true, so rollback runs when the context is null or the flag is absent. Only an
	 * explicit Boolean false skips it.
	 */
	private boolean isAppConfigSignalRollbackRequired(DeploymentContext context) {
		boolean isAppSignalRollbackRequired = true;
		if(context != null && context.get("APP_CONFIG_SIGNAL_ROLLBACK")!= null){
			isAppSignalRollbackRequired = (Boolean) context.get("APP_CONFIG_SIGNAL_ROLLBACK");
			logger.info("TBR::: isAppSignalRollbackRequired " + isAppSignalRollbackRequired);
		}
		return isAppSignalRollbackRequired;
	}
	@Override
	public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {

		logger.error("Deployment failed in Signal phase, Attempt Deploy again");
		return null;		
	}

}
