package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.external.utils.RsyncUtil;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * Implements the StartRemoteConfigApply phase for Break HA deployment
 *
 */
public class BreakStartRemoteConfigApply extends StartRemoteConfigApply {
	
	/* Logger */
	private static Logger logger = Logger.getLogger(BreakStartRemoteConfigApply.class);

	/**
	 * @return boolean
	 * 
	 * Send the Start Config Sequence message and Start Config Apply message to the standby FTD
	 * If the status of first send message is fail, then status is marked as false
	 * However after that it will continue with the file replication.
	 * If the file copy fails, it is recorded in the deployment context and
	 * the phase still returns true.
	 */
	@Override
	public boolean phaseExecute() {
		boolean useRsyncForBundleRep = false;
		boolean startSeqFailed = false;
		if (!sendStartConfigSequenceAndProcessResp(getDeploymentContext())) {
			// The failure is recorded, but file replication still runs. status stays false, so the
			// apply request below is skipped.
			status = false;
			startSeqFailed = true;
			DeploymentHelper.updateDeploymentAsFailed(getDeploymentContext());
			String primaryDeviceErrorMessage = "Primary device not able to reach Secondary device. Cluster Message Delivery failure for startConfigSequenceMessage; Skipping all config apply process and sending FAILURE deployment status to FMC; User can use BECOME_STAND_ALONE_FORCE to make this device to BECOME_STAND_ALONE mode";
			DeploymentHelper.updateFailedDeploymentStatusMsg(deploymentContext, primaryDeviceErrorMessage, null);
		}
		// Check run-time flag and based on that use rsync mechanism or traditional transfer
		// of file to standby node
		if (NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync",
				"false").equals("true")) {
			// Only the exact string "true" turns rsync on. A missing property counts as "false".
			useRsyncForBundleRep = true;
		}
		if (useRsyncForBundleRep) {
			// Any non-zero status means rsync can't be used
			int rsyncStatus = RsyncUtil.checkAndInitRSynch();
			if (0 != rsyncStatus) {
				DeploymentHelper.updateDeploymentAsFailed(getDeploymentContext());
				String primaryDeviceErrorMessage = "Rsync is not enabled on Active device; Skipping all config apply process and sending FAILURE deployment status to FMC; User can use BECOME_STAND_ALONE_FORCE to make this device to BECOME_STAND_ALONE mode";
				DeploymentHelper.updateFailedDeploymentStatusMsg(deploymentContext, primaryDeviceErrorMessage, null);
				// Rsync unavailable ends the phase as a failure straight away, unlike the copy
				// failure path below.
				return false;
			}
		} else {
			status = doFileCopyToSlaveNodes(Constants.ARCHIVE_NAME);
			if(!status) {
				// Sets the markers that later break phases read. Status 1 is stored as the apply
				// response status.
				deploymentContext.put("DC_LINA_FILE_COPY_FAILED_DURING_BREAK","DC_LINA_FILE_COPY_FAILED_DURING_BREAK");
				deploymentContext.put("DC_APP_CONF_APPLY_RESPONSE_STATUS", 1);
				// Record the failure and let the following phases continue
				return true;
			}
			status = status && !startSeqFailed;
		}
		// update telemetry file with ConfigurationArchiveSize after breakHA archive creation
		String archiveFile = DeploymentHelper.findArchiveUsingDeployType(deploymentContext);
		// The telemetry update runs before the apply request, including when the start sequence
		// message failed.
		updateTelemetryFileWithArchiveSize(archiveFile);

		// The apply request is sent only if both the start sequence and the copy succeeded.
		if (status && !sendAppConfApplyRequestAndProcessResp(getDeploymentContext())) {
			status = false;
			DeploymentHelper.updateDeploymentAsFailed(getDeploymentContext());
			String primaryDeviceErrorMessage = "Primary device not able to reach Secondary device. Cluster Message Delivery failure for ClusterAppConfApplyRequestMessage; Skipping all config apply process and sending FAILURE deployment status to FMC; User can use BECOME_STAND_ALONE_FORCE to make this device to BECOME_STAND_ALONE mode";
			DeploymentHelper.updateFailedDeploymentStatusMsg(deploymentContext, primaryDeviceErrorMessage, null);
		}
		return status;
	}
	
	/**
	 * The abort is only logged in this phase.
	 */
	@Override
	public void handleAbortHaDeployment(MessageType msg) {
		logger.error("AbortHaDeployment received in BreakStartRemoteConfigApply. Ignoring");
	}
	/**
	 * @return Map<String, List<Phase>>
	 */
	@Override
	public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
		// Update RollBack Params with message AppConfigRollback unless a rollback message or rollback is already set
		if(context.get("ROLLBACK_MESSAGE")!=null) {
			DeploymentHelper.updateRollbackParams(context);	
		} else if(context.get("ROLLBACK_MESSAGE") == null && context.get("ROLLBACK_INITIATED") == null) {
			DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Rollback-Request");
		}
		return DeploymentHelper.getRollbackPhases(context,"ACTIVE_SIGNAL_ROLLBACK");
	}
	
}
