/*
 * Runs on a standby or slave unit to bring the deployment archive into /tmp and unpack it into the
 * deployment prefix. The archive is chosen by deployment type, and on success the context gets the
 * resulting policy database path. A property chooses the transfer. Either the archive is pulled
 * from the peer with rsync, with retries, or a file already placed in the lina-visible directory
 * is copied; a break deploy against a master without rsync support also takes the copy path. The
 * shared fields status and cmdResult carry the outcome between these steps and the event handlers,
 * which may clear status at any moment. Failures store a DOWNLOAD_PACKAGE_ERROR text that
 * getRollbackPhases passes on in its failure responses.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.cd.workflow.RegistryUtil;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedLogTime;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.configdispatcher.utils.TimeUtils;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.external.utils.RsyncUtil;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.Util;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DownloadPackage extends AbstractDeploymentPhase {

	private static Logger logger = Logger.getLogger(DownloadPackage.class);
	/**
	 * Phase outcome, read by phaseExecute at the end. It starts true and is cleared by any failing
	 * step or by an event handler; steps check it, so once false it stays false until postProcess.
	 */
	protected boolean status = true;
	/**
	 * Result of the last unarchive, or a FAILURE result when the rsync pull failed; phaseExecute
	 * tests its exitValue.
	 */
	public LinuxSystemCommand.CommandResult cmdResult = null;

	/**
	 * Exit codes compared against both the rsync return value and CommandResult.exitValue, so zero
	 * means success for both.
	 */
	public int SUCCESS = 0;
	public int FAILURE = 1;
	private Integer peerNodeId = -1;

	@Override
	public boolean phaseExecute() {
		logger.info("Downloading Deployment package from Active/Master..");
		String archiveFile = DeploymentHelper
				.findArchiveUsingDeployType(deploymentContext);

		logger.info("Rsync based File Transfer Enabled:"
				+ NgfwMgrPropUtil.getProperty(
						"replicate_policy_bundle_using_rsync", "false"));
		// Only the exact string "true" selects rsync; any other value, including a different case,
		// takes the lina copy path.
		if (NgfwMgrPropUtil.getProperty(
				"replicate_policy_bundle_using_rsync", "false").equals(
				"true")) {
			// Removes any archive left in /tmp by an earlier run before a new one is placed there.
			FileOperations.removeFile("/tmp/" + archiveFile);
			if (isBreakDeploy()
					&& !StringUtils.doesMasterSupportsRsync(deploymentContext)) {
				// On a break operation with a master that does not support
				// rsync, the bundle has already been copied by lina.
				updateDeploymentContextAndUnarchive(archiveFile);
			} else {
				cmdResult = downloadPackageViaRsyncAndUnarchive(archiveFile);
			}
		} else {
			logger.debug("Lina-fileCopy must have happened already");
			performLinaFileCopyOperationsOnStandby(archiveFile);
		}
		// The exit check runs only while status is still true; when an earlier step already
		// cleared status, this check is skipped and the phase fails anyway.
		if (status && cmdResult.exitValue != SUCCESS) {
			logger.error("Standby/Slave Unit Cluster Package UnArchive Failed");
			getDeploymentContext()
					.put("DOWNLOAD_PACKAGE_ERROR",
							"Failed to extract policy bundle");
			status = false;
		}
		if (status) {
			logger.debug("Standby/Slave Unit Cluster Package UnArchive Successful");
			String latestDbPath = DeploymentHelper
					.handleArchiveDeploymentDb(getDeploymentContext());
			getDeploymentContext().setPolicyDbPath(latestDbPath);
		}
		return status;
	}

	/**
	 * Used for a break deploy when the master lacks rsync support: the break is flagged as rsync
	 * incompatible and the bundle is taken from the lina-visible directory instead.
	 */
	private void updateDeploymentContextAndUnarchive(String archiveFile) {
		logger.debug("This device supports rsync, while active does not during deployment = "
				+ deploymentContext.getDeploymentType());
		logger.debug("policy-bundle should have already been copied by lina.");
		// Mark the break as rsync incompatible before falling back to the
		// lina based copy.
		DeploymentHelper.setBreakRsyncIncompatible(deploymentContext, true);
		performLinaFileCopyOperationsOnStandby(archiveFile);
	}

	/**
	 * Builds the source path from the lina-visible directory plus the archive name and copies it
	 * into /tmp. It unpacks only if the copy worked and status is still true; a failed copy clears
	 * status and leaves cmdResult as it was. The lina-side file is removed whether or not the copy
	 * or unpack succeeded.
	 */
	public void performLinaFileCopyOperationsOnStandby(String archiveFile) {
		String linaArchivePath = DeploymentHelper.getLinaVisiblePath()
				+ archiveFile;
		logger.debug(String.format(
				"Copying archive from %s to %s and cleaning up %s",
				linaArchivePath, "/tmp/", linaArchivePath));
		if (!FileOperations.copy(linaArchivePath, "/tmp/")) {
			logger.error(String.format("Failed to copy %s to %s",
					linaArchivePath, "/tmp/"));
			status = false;
		} else if (status) {
			cmdResult = clusterPkgUnArchive("/tmp/"
					+ archiveFile, getDeploymentContext());
		}
		FileOperations.removeFile(linaArchivePath);
	}

	@Override
	public void postProcess() {
		super.postProcess();
		// Runs after the base postProcess so the same instance starts its next deployment with
		// status true, whatever earlier events did.
		status = true;// clear the flag
	}

	/**
	 * Initiates File fetch.
	 * 
	 * @param context
	 * @param archiveFile
	 * @return rsync exit status of the last attempt
	 */
	public int startRsyncFileCopy(final DeploymentContext context,
			String archiveFile) {

		// If the configured retry count is negative the loop never runs and this FAILURE value is
		// returned.
		int fileRetrievalStatus = FAILURE;
		HaState haState = StateStore.getStateStoreInstance().loadHaState();
		String nodeRole = haState.getNodeRole().toString();
		String ipAddressToPulltheBundleFrom = getIpAddressToPulltheBundleFrom(
				context.getDeploymentMode(), nodeRole);
		int retryCount = NgfwMgrPropUtil.getInt(
				"rsync_file_transfer_retry_count", 1);
		// Values are trimmed before parsing; a non-numeric property makes parseLong throw out of
		// this method.
		long timeout = Long.parseLong(NgfwMgrPropUtil.getProperty(
				"rsync_file_transfer_timeout", "180000").trim());
		long waitTime = Long.parseLong(NgfwMgrPropUtil.getProperty(
				"rsync_file_transfer_wait_time", "10000").trim());
		String bandwidth = NgfwMgrPropUtil.getProperty(
				"rsync_transfer_bandwidth_rate", "0");
		String ryncOpts = HelperUtils.getRsyncOptsforFTD();

		logger.info("IP Address to pull the bundle from:"
				+ ipAddressToPulltheBundleFrom);
		TimeUtils.getInstance().setStartLogTime(
				EnumeratedLogTime.CLUSTER_FILE_COPY_TIME);
		// Makes retryCount + 1 attempts. With the default retry count of 1, a failed first attempt
		// sleeps waitTime (default 10000 ms) and tries again. A second failure appends the exit
		// code to the status log and error string and returns that code.
		for (int attempt = 0; attempt <= retryCount; attempt++) {
			fileRetrievalStatus = RsyncUtil.getFileFromPeer(
					"ftdha", ipAddressToPulltheBundleFrom,
					archiveFile, "/tmp/",
					11789, ryncOpts, timeout, bandwidth);

			if (fileRetrievalStatus != SUCCESS) {
				logger.info(":attempt:" + attempt + ":MaxretryCount:"
						+ retryCount);
				if (attempt < retryCount) {
					logger.info("Wait before retrying: Rsync File pull attempt "
							+ (attempt + 1));
					try {
						Thread.sleep(waitTime);
					} catch (Exception e) {

					}
				} else {
					String errorString = "Rsync: Standby/Slave Unit Cluster Package Retrieval Failed with exit code "
							+ fileRetrievalStatus;
					logger.error(errorString);
					context.getDeploymentStatusMsg().appendLog(
							errorString + "\n");
					context.getDeploymentStatusMsg().appendErrorString(
							errorString + "\n");
				}
			} else {
				logger.info("Rsync: File retrieval successful");
				// The copy timer is closed only on a successful attempt, so failed pulls leave no
				// end time.
				TimeUtils.getInstance().setEndLogTime(
						EnumeratedLogTime.CLUSTER_FILE_COPY_TIME);
				break;
			}
		}
		return fileRetrievalStatus;
	}

	/**
	 * Returns the IP address from which the bundle need to be pulled during
	 * Rsync based file transfer
	 * 
	 * @param deploymentModes
	 * @param nodeRole
	 * 
	 * @return
	 */
	private String getIpAddressToPulltheBundleFrom(
			EnumeratedDeploymentModes deploymentModes, String nodeRole) {
		/*
		 * Pull the bundle from Active when on HA standby and from master when
		 * on Cluster Slave
		 */
		String ipAddressToPulltheBundleFrom = "169.252.0.1";
		// HA standby looks up the peer address by this node's role, and cluster slave reads the
		// master CCL address from the context; every other mode keeps the default address.
		if (deploymentModes == EnumeratedDeploymentModes.HA_STANDBY) {
			// Gets the address of the Active based on the role of the node
			// the deploycenter is running.
			ipAddressToPulltheBundleFrom = Constants.MY_ROLE_TO_RSYNC_PEER_IP_MAP
					.get(nodeRole);
		} else if (deploymentModes == EnumeratedDeploymentModes.CLUSTER_SLAVE) {
			// Gets the CCL address for the Master
			ipAddressToPulltheBundleFrom = (String) deploymentContext
					.get("DC_MASTER_CCL_IP");

		}
		return ipAddressToPulltheBundleFrom;
	}

	@Override
	public void onError(String error, DeploymentContext context) {
		// Reports DOWNLOAD_FAILED to the other CD whatever the error text is.
		DeploymentHelper.sendFailedStatusToOtherCD(
				"DOWNLOAD_FAILED", context);
	}

	@Override
	public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
		// App sync sends the stored DOWNLOAD_PACKAGE_ERROR through the NJ failure helper and
		// returns STANDBY_CLEAN. On KP with a received rollback message, the parameters come from
		// that message. Otherwise a failure that started on this node records
		// Cluster-App-UnArchive-Response and sends the error to the active. These last two cases
		// both return DEFAULT_STANDBY_ROLLBACK.
		if (context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
			DeploymentHelper
			.handleNJFailuresOnStandbyAndSendUnarchiveResponse(
					context,
					(String) context
							.get("DOWNLOAD_PACKAGE_ERROR"));
			return DeploymentHelper.getRollbackPhases(context,
					"STANDBY_CLEAN");
		} else if (Util.isKP()
				&& context.get("ROLLBACK_MESSAGE") != null) {
			// On SSP, update the rollback params from the received rollback
			// message here.
			DeploymentHelper.updateRollbackParams(context);
		} else {
			if (DeploymentHelper.isFailureOfHAInCurrentNode(context)) {
				// If there is a failure in this node, send a failure
				// response to active.
				DeploymentHelper
						.updateRollbackParamsWithMessage(context,
								"Cluster-App-UnArchive-Response");
				DeploymentHelper
						.sendClusterAppUnarchiveResponse(
								context,
								(String) context
										.get("DOWNLOAD_PACKAGE_ERROR"));
			}
		}
		return DeploymentHelper.getRollbackPhases(context,
				"DEFAULT_STANDBY_ROLLBACK");
	}

	@Override
	public void handleFtdEvent(MessageType msg) {
		logger.info("Event received in DownloadPackage Phase on Standby/Slave..");
		boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(
				Phases.DOWNLOADPACKAGE.toString(), msg);
		if (!isIgnorableEvent) {
			// Every handled case clears status, so an event arriving during execution makes
			// phaseExecute return false. A node-state event fails the phase only when it reports
			// HA disabled; other states fall through with status untouched.
			switch (msg.getName()) {
			case "End-Config-Sequence":
				DeploymentHelper.abortPolicyDeployOnEndConfigSequence(deploymentContext);
				status = false;
				break;
			case "Cluster-App-Conf-Rollback-Request":
				processfailure(msg.getName());
				break;
			case "Cluster-Node-State-Event":
				if (DeploymentHelper.getStateFromNSE(msg) == HaNodeState.HA_STATE_DISABLED) {
					processfailure(msg.getName());
				}
				break;
			case "Cluster-Ssp-Rollback-Request":
				processfailure(msg.getName());
				break;
			default:
				logger.debug("Ignoring " + msg.getName()
						+ " in DownloadPackage Phase");
			}
		}
	}

	/**
	 * Unarchive and copy script(s) and deployment run status to specified
	 * dispatcher folder
	 * 
	 * @param linaArchivePath
	 * @param context
	 * @return
	 */

	public LinuxSystemCommand.CommandResult clusterPkgUnArchive(String linaArchivePath,
			DeploymentContext context) {

		// Records the path as DC_LINA_ARCHIVE_PATH, unpacks into the deployment prefix and wraps
		// the boolean outcome as a SUCCESS or FAILURE CommandResult. An exception leaves result at
		// FAILURE.
		logger.debug("Unarchiving package at " + linaArchivePath);
		TimeUtils.getInstance().setStartLogTime(
				EnumeratedLogTime.SENSOR_APPLY_UNARCHIVE_TIME);
		int result = FAILURE;
		try {
			context.put("DC_LINA_ARCHIVE_PATH", linaArchivePath);
			result = (FileOperations.unarchiveBundleTree(linaArchivePath,
					DeploymentHelper.getDeploymentPrefix()) ? SUCCESS : FAILURE);
			cmdResult = new LinuxSystemCommand().new CommandResult(result);
		} catch (Exception e) {
			logger.error("Exception while unarchiving app config bundle ", e);
			cmdResult = new LinuxSystemCommand().new CommandResult(result);
		}

		boolean isAppSync = DeploymentHelper.isAppSyncInProgress();

		try {
			// Returns early on failure, and on success when running on KP during app sync; in
			// those cases the unarchive end time is not recorded.
			if (cmdResult.exitValue == SUCCESS) {
				if (Util.isKP() && isAppSync)
					return cmdResult;
			} else
				return cmdResult;
		} catch (Exception ex) {
			logger.error("Exeption : " + ex);
		}

		TimeUtils.getInstance().setEndLogTime(
				EnumeratedLogTime.SENSOR_APPLY_UNARCHIVE_TIME);

		return cmdResult;
	}

	/**
	 * Records the message name with the rollback parameters and clears status, so the phase simply
	 * fails instead of starting a rollback here.
	 */
	protected void processfailure(String msgName) {
		logger.info("Failure event/msg received in phase=DownloadPackage. "
				+ "No Rollback Workflow to be initiated on this Standby/Slave.");
		DeploymentHelper.updateRollbackParamsWithMessage(deploymentContext,
				msgName);
		status = false;
	}

	@Override
	public void handleAbortHaDeploymentInPhase(MessageType abortMsg) {
		logger.debug("AbortHaDeployment received in DownloadPackage phase.");
		try {
			// Exceptions from the abort are logged and not rethrown, so the abort handler never
			// fails the caller.
			RegistryUtil.getInstance().getDeploymentLinuxCmd()
					.handleAbortPolicyApply();
		} catch (Exception e) {
			logger.error("Error during AbortHaDeployment in DownloadPackage phase.",
					e);
		}
	}

	private boolean isBreakDeploy() {
		boolean status = false;
		EnumeratedDeploymentTypes dType = deploymentContext
				.getDeploymentType();
		// Only the two become-standalone deployment types count as a break.
		if ((dType == EnumeratedDeploymentTypes.BECOME_STAND_ALONE)
				|| (dType == EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE)) {
			status = true;
		}
		return status;
	}

	protected LinuxSystemCommand.CommandResult downloadPackageViaRsyncAndUnarchive(
			final String archiveFile) {
		logger.debug("Going to download " + archiveFile
				+ " from active/master via Rsync");
		int rsyncFileCopyStatus = startRsyncFileCopy(getDeploymentContext(),
				archiveFile);
		// Failure stores the exit code in DOWNLOAD_PACKAGE_ERROR, clears status and builds a
		// FAILURE result, so cmdResult is never left from an older run.
		if (rsyncFileCopyStatus != SUCCESS) {
			getDeploymentContext().put(
					"DOWNLOAD_PACKAGE_ERROR",
					"rsync based file retrieval failed with exit code"
							+ rsyncFileCopyStatus);
			status = false;
			cmdResult = new LinuxSystemCommand().new CommandResult(FAILURE);
		} else {
			cmdResult = clusterPkgUnArchive("/tmp/"
					+ archiveFile, getDeploymentContext());
		}
		return cmdResult;
	}
}
