/*
 * Finishes a configuration deployment as a stateless4j action: when the state machine fires it
 * with a DeploymentStatus, doIt records the transaction id, promotes the policy bundle on standby
 * or slave units, deletes leftover archives and rollback data through performCleanupActions, and
 * appends failure notes to the status log. It then decides whether to report the status through
 * the Ccm communicator and repairs the persisted HaState after a failed pairing or a forced move
 * to standalone. Next it queues the following state machine trigger onto the shared deque, chosen
 * from the deployment mode and one-shot flags held in the ClusteringDeploymentGlobalVars and
 * DeploymentInfo singletons, logs timings and resets those globals. A successful mode change in
 * single device mode ends with a reboot. doIt must set currentDeployId before
 * performCleanupActions runs, because the rollback record delete is keyed on it.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.configdispatcher.NodeCertEventProcessor;
import com.cisco.ngfw.configdispatcher.actions.functionParameterWrappers.PerformCleanupActionsOutput;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedLogTime;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.states.FsmStateSingletonFactory;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.transitions.FsmTransition;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.TimeUtils;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.mysqltables.SspRollbackRecord;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.Util;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.io.File;
import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * Keeps the transaction id of the deployment being cleaned up in a field, so the same instance
 * carries it from doIt into performCleanupActions; communicators and the trigger deque come from
 * CommunicatorAwareAction.
 */
public class CleanStateActions extends CommunicatorAwareAction implements
		Action1<DeploymentStatus> {

    private static final Logger logger = Logger
            .getLogger(CleanStateActions.class);

    /**
     * Stays -1 until doIt runs; a direct call to performCleanupActions before any doIt would use
     * -1 as the rollback record transaction id.
     */
    private Long currentDeployId = -1L;

    /**
     * Runs the reboot command at the end of doIt; created once per action instance and reused.
     */
    private LinuxSystemCommand perlCall = new LinuxSystemCommand();

	/**
	 * Only ever run with HelperUtils.getSystemCommandPrefix() placed in front of it, and only
	 * after a successful mode change in single device mode.
	 */
	private static final String _REBOOT_COMMAND = "/usr/bin/perl -MFlyLoader -e 'SF::System::Privileged::RebootSystem({delay => 10});'";
    
    /**
     * The deque passed up is the queue that insertResponseTriggerIntoQ and
     * insertSuccessTriggerWithTransitionIntoTriggerQ feed, which is how this action tells the
     * state machine where to go next.
     */
    public CleanStateActions(LinaCommunicatorInterface linaCommunicator,
				CcmCommunicatorInterface ccmCommunicator,
				AppCommunicatorInterface appCommunicator,
				BlockingDeque<ResponseTrigger> deque) {
		super(linaCommunicator,ccmCommunicator,appCommunicator,deque);
    }

    /**
     * Removes the policy bundle archives from the Lina-visible path and, when rsync replication is
     * enabled, from /tmp; deletes rollback data under the isKP single device case; clears the
     * standby deploy transaction id; and removes the failed archive for most deployment types.
     * Every failure is only logged, so the returned output always reports success.
     */
    public PerformCleanupActionsOutput performCleanupActions() {
        // Used as a plain directory prefix for both archive names; the log message below builds
        // the same paths by string concatenation.
        String linaVisiblePath = getAppCommunicator().getLinaVisiblePath();

        // Both archives are cleaned in separate statements, so the second cleanup runs even when
        // the first finds nothing; the booleans only choose which debug line is written.
        boolean isPolicyBundleCleanedUp = FileOperations.cleanUpFiles(
                linaVisiblePath, Constants.ARCHIVE_NAME);
        boolean isCurrentPolicyBundleCleanedUp = FileOperations.cleanUpFiles(
                linaVisiblePath, Constants.SUCCESS_ARCHIVE_NAME);

        // True when at least one archive was removed; finding neither file is normal and only
        // logged at debug level.
        if (isPolicyBundleCleanedUp || isCurrentPolicyBundleCleanedUp) {
            logger.debug("Policy Bundle Archive Files are cleaned up successfully");
        } else {
            logger.debug("Relevant files not found for clean up:"
                    + linaVisiblePath + Constants.ARCHIVE_NAME + " or "
                    + linaVisiblePath + Constants.SUCCESS_ARCHIVE_NAME);
        }

        // If replicate_policy_bundle_using_rsync is set to true then delete the
        // bundle in /tmp
        if ("true".equals(NgfwMgrPropUtil.getProperty(
                "replicate_policy_bundle_using_rsync", "false"))) {
            // The same booleans are reused for the /tmp pass; the property defaults to "false", so
            // /tmp is left alone unless the property is exactly "true".
            isPolicyBundleCleanedUp = FileOperations.cleanUpFiles("/tmp/",
                    Constants.ARCHIVE_NAME);
            isCurrentPolicyBundleCleanedUp = FileOperations.cleanUpFiles(
                    "/tmp/", Constants.SUCCESS_ARCHIVE_NAME);

            if (isPolicyBundleCleanedUp || isCurrentPolicyBundleCleanedUp) {
                logger.debug("Rsync: Policy Bundle Archive Files are cleaned up successfully");
            } else {
                logger.debug("Rsync: Relevant files not found for clean up:"
                        + "/tmp/" + Constants.ARCHIVE_NAME + " or " + "/tmp/"
                        + Constants.SUCCESS_ARCHIVE_NAME);
            }
        }

        // Exceptions in this block, such as from the rollback record delete, are caught and logged
        // so that the failed archive removal below still runs.
        try {
            EnumeratedDeploymentModes deploymentMode = DeploymentInfo
                    .getDeploymentInfo().getDeploymentMode();
            // Rollback content is removed only when Util.isKP() holds and the unit is in
            // SINGLE_DEVICE_MODE; HA and cluster modes skip it.
            if (Util.isKP()
                    && deploymentMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
                logger.debug("Deleting the rollback content of SSP");
                // The record is keyed only by transaction id, so delete targets the row of the
                // deployment that doIt stored in currentDeployId.
                SspRollbackRecord rollbackRec = new SspRollbackRecord();
                rollbackRec.setTransactionId(currentDeployId);
                rollbackRec.delete();

                // Delete the SSP temporary deploy directory
                File sspconfigtemp = new File(Constants.SSP_DEPLOY_PREFIX_TEMP);
                // The isDirectory check skips removal when the path is missing or is not a
                // directory.
                if (sspconfigtemp.isDirectory()) {
                    logger.debug("Removing directory : "
                            + sspconfigtemp.getAbsolutePath());
                    FileOperations
                            .removeDirectory(Constants.SSP_DEPLOY_PREFIX_TEMP);
                }
            }
            // Cleared in every mode, but because it sits in the same try, an exception in the
            // rollback delete above skips this clearing.
            if(null!=ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getKpStandbyDeployTrId()){
                ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setKpStandbyDeployTrId(null);
            }
        } catch (Exception e) {
            logger.error("Error while deleting SSP rollback content", e);
        }

        // The type is kept as a String; it must name an EnumeratedDeploymentTypes constant, since
        // valueOf throws IllegalArgumentException for any other value and this call is outside the
        // try.
        String deploymentType = ClusteringDeploymentGlobalVars
                .getClusteringDeploymentGlobalVars().getDeploymentType();

        // A null type skips the failed archive removal, as do LINA_ONLY_DEPLOYMENT,
        // BECOME_STAND_ALONE and BECOME_STAND_ALONE_FORCE; for example "BECOME_HA_PRIMARY" passes
        // the filter and the removal is tried.
        if (deploymentType != null
                && EnumeratedDeploymentTypes.valueOf(deploymentType) != EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT
                && EnumeratedDeploymentTypes.valueOf(deploymentType) != EnumeratedDeploymentTypes.BECOME_STAND_ALONE
                && EnumeratedDeploymentTypes.valueOf(deploymentType) != EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE) {
            // A false result means no file was removed, which is logged at trace level as the
            // usual case after a successful previous deployment.
            if (FileOperations.removeFile(Constants.DEPLOY_PREFIX
                    + Constants.FAILED_ARCHIVE_NAME)) {
                logger.debug("Cleaned up " + Constants.FAILED_ARCHIVE_NAME
                        + " archive file from previous failed Deployments");
            } else {
                logger.trace(Constants.FAILED_ARCHIVE_NAME
                        + " file doesn't exist for cleanup");
            }
        }

        // Fixed success result; callers cannot learn from it whether any file was actually
        // removed.
        return new PerformCleanupActionsOutput(true,
                "Cleanup done returning true");
    }

    /**
     * Steps run in a fixed order: id capture, slave bundle promotion, cleanup, log enrichment,
     * status report, HA state repair, trigger queuing, timing logs and global resets, then an
     * optional reboot. Several later steps read values that the resets near the end clear.
     */
    @Override
    public void doIt(DeploymentStatus deploymentStatus) {

        // Must come first, because performCleanupActions below deletes the SSP rollback record for
        // this id.
        currentDeployId = deploymentStatus.getTransactionId();

        final DeploymentInfo deploymentInfo = DeploymentInfo
                .getDeploymentInfo();
        final ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars
                .getClusteringDeploymentGlobalVars();
        final String deploymentType = clusteringDeploymentGlobalVars
                .getDeploymentType();

        // Only a CLUSTER_SLAVE or HA_STANDBY unit whose app finalize succeeded promotes its
        // received bundle and cleans its deployment database; other modes go straight to the
        // common cleanup.
        if ((deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_SLAVE || deploymentInfo
                .getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY)
                && clusteringDeploymentGlobalVars
                        .isClusterAppFinalizeSuccessOnStandby()) {
            // Same type filter as the failed archive removal in performCleanupActions: a null
            // type, lina-only and standalone transitions do not move the bundle, though the
            // database cleanup below still runs.
            if (deploymentType != null
                    && EnumeratedDeploymentTypes.valueOf(deploymentType) != EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT
                    && EnumeratedDeploymentTypes.valueOf(deploymentType) != EnumeratedDeploymentTypes.BECOME_STAND_ALONE
                    && EnumeratedDeploymentTypes.valueOf(deploymentType) != EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE) {
                // Move Policy Bundle path on App side.
                movePolicyBundleToCurrentPolicyBundle();
            }
            // Called with null as the first argument, the deployment database name and a path
            // built from DEPLOY_PREFIX plus "db".
            HelperUtils.cleanUpPolicyDeploymentDBOnSlaves(null,
                    Constants.DB_NAME, Constants.DEPLOY_PREFIX + "db");
        }

        // Its result is ignored because it always reports success.
        performCleanupActions();

        // Accumulated failure messages are appended after a newline before the status is sent
        // below, so the reported log includes them.
        if (clusteringDeploymentGlobalVars.getDeploymentFailureMessages() != null) {
            String deploymentFailureLogs = clusteringDeploymentGlobalVars
                    .getDeploymentFailureMessages();
            logger.trace("There was Deployment Failure logs. Adding it as part of Deployment Status Logs:"
                    + deploymentFailureLogs);
            deploymentStatus.setLog(deploymentStatus.getLog() + " \n "
                    + deploymentFailureLogs);
        }

        // Add Info message to the deploymentLogs on Master unit in the case of
        // Deployment is Successful on master and Deployment on Slave failed
        // due to either Peer connection issue or slaves are not the part of
        // cluster or Application sync failure towards slaves.
        if (!clusteringDeploymentGlobalVars
                .checkIfCommunicationToPeerIsSuccess()
                && !(deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE)
                && deploymentStatus.getStatus() == DeploymentStatus.Status.SUCCESS) {
            // Added only when peer communication failed, the mode is not single device and the
            // status is SUCCESS, so a failed deployment never gets this note.
            deploymentStatus
                    .setLog(deploymentStatus.getLog()
                            + "\n Note:Deployment is successful in Master/Active unit. Deployment is skipped/incomplete on Slave Units due to one of the following reasons.\n (1) Slave units are not part of cluster;\n (2) due to configuration application failure on slaves;\n (3) link between Peers might be down. Please take a look at Cluster Configuration and Slave Unit logs;\n");
        }

        // Logs every input of the send decision that follows; a null deployment type is printed as
        // " null".
        logger.debug("deploymentInfo.getDeploymentMode():"
                + deploymentInfo.getDeploymentMode()
                + " deploymentInfo.isHaSetupInProgress(): "
                + deploymentInfo.isHaSetupInProgress()
                + " clusteringDeploymentGlobalVars.getDeploymentStatusForSlaveTransition(): "
                + clusteringDeploymentGlobalVars
                        .getDeploymentStatusForSlaveTransition()
                + " deploymentInfo.getDeploymentType(): "
                + (deploymentInfo.getDeploymentType() == null ? " null"
                        : deploymentInfo.getDeploymentType()));

        // Sends when (a) the unit is single device, HA active or cluster master with no HA setup
        // in progress, or a slave-transition status is pending, and also the process is on-box or
        // the type is one of BECOME_HA_PRIMARY, BECOME_HA_SECONDARY, BECOME_STAND_ALONE or
        // BECOME_STAND_ALONE_FORCE; or (b) the Ccm side has a deployment ongoing and this status
        // is FAILURE. Example: an HA_STANDBY unit reporting FAILURE during an ongoing deployment
        // is sent through branch (b). Off-box, the type reaches valueOf, so it must not be null
        // there.
        if (((((deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
                || deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE || deploymentInfo
                .getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_MASTER) && !deploymentInfo
                .isHaSetupInProgress())

                || clusteringDeploymentGlobalVars
                        .getDeploymentStatusForSlaveTransition() != null)
                && ((!AppLauncher.isOffBox)
                    || ((EnumeratedDeploymentTypes.valueOf(deploymentInfo
                            .getDeploymentType())) == EnumeratedDeploymentTypes.BECOME_HA_PRIMARY)
                    || ((EnumeratedDeploymentTypes.valueOf(deploymentInfo
                            .getDeploymentType())) == EnumeratedDeploymentTypes.BECOME_HA_SECONDARY)
                    || ((EnumeratedDeploymentTypes.valueOf(deploymentInfo
                            .getDeploymentType())) == EnumeratedDeploymentTypes.BECOME_STAND_ALONE)
                    || ((EnumeratedDeploymentTypes.valueOf(deploymentInfo
                            .getDeploymentType())) == EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE)))
                || ((getCcmCommunicator().isDeploymentOngoing()) && (deploymentStatus
                        .getStatus() == DeploymentStatus.Status.FAILURE))) {

            // Must run before the deployment type and the clustering globals are reset further
            // down.
            getCcmCommunicator().sendDeploymentStatus(deploymentStatus);
        }

        // If the deployment failed while pairing, revert the HA state to
        // standalone.
        StateStore stateStore = StateStore.getStateStoreInstance();
        // Loaded once and shared by both repair blocks below; a null result skips both.
        HaState haState = stateStore.loadHaState();
        // A failure while bootstrapping an HA pair rewrites pair name, bootstrap state and node
        // role to standalone values and persists them, so the unit is no longer recorded as
        // pairing.
        if (deploymentStatus.getStatus() == DeploymentStatus.Status.FAILURE
                && haState != null
                && haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.PAIRING) {
            logger.debug("Deployment request for HA pairing for this node failed. Reverting HA State as Standalone");
            haState.setPairName("NGFW_STANDALONE");
            haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.STANDALONE);
            haState.setNodeRole(HaState.HA_NODE_ROLE.STANDALONE);
            stateStore.saveHaState(haState);
        }

        // Setting correct pair name and bootstrap state after mode
        // change completely.
        if (deploymentInfo.getDeploymentType() != null
                && haState != null
                && deploymentStatus.getStatus() == DeploymentStatus.Status.SUCCESS
                && deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
                && deploymentInfo
                        .getDeploymentType()
                        .equalsIgnoreCase(
                                EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE
                                        .toString())) {
            // Unlike the pairing revert above, only the pair name and bootstrap state are written
            // here; the node role is left as stored.
            logger.debug("Setting correct bootstrap State and Pair name for the Single Device mode");
            haState.setPairName("NGFW_STANDALONE");
            haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.STANDALONE);
            stateStore.saveHaState(haState);
        }

        // Node cert events go out only after a SUCCESS status; failed deployments leave them
        // unsent here.
        if (deploymentStatus.getStatus() == DeploymentStatus.Status.SUCCESS) {
            // Now send Node Cert Check Response back to UM
            NodeCertEventProcessor.sendNodeCertEventsToUM();
        }

        // single device mode case
        if (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
            // An updated DeploymentInfo moves the state machine from CLEAN to INIT with a SUCCESS
            // trigger; otherwise a GOTO_COLD_STATE trigger is queued instead.
            if (deploymentInfo.isUpdated()) {
                FsmTransition transition = new FsmTransition(
                        FsmStateSingletonFactory
                                .getFsmState(EnumeratedStates.CLEAN),
                        FsmStateSingletonFactory
                                .getFsmState(EnumeratedStates.INIT),
                        FsmTriggerSingletonFactory
                                .getTrigger(EnumeratedTrigger.SUCCESS));
                insertSuccessTriggerWithTransitionIntoTriggerQ(transition);
            } else {
                logger.debug("deploymentInfo is not updated, hence triggerring cold state");
                insertResponseTriggerIntoQ(new ResponseTrigger(
                        FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_COLD_STATE)));
            }
        } else {
            // Every branch below assigns trigger, so exactly one trigger is queued for
            // non-single-device modes; flags that pick a branch are set back to false right away
            // so they act only once.
            ResponseTrigger trigger;
            if (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE) {
                // For HA_ACTIVE either flag leads to the cold state and both flags are cleared
                // together; with neither set the active init state follows.
                if (clusteringDeploymentGlobalVars
                        .isWantToDoShowFailoverOnActiveAfterAppSyncSuccessOnHA()
                        || clusteringDeploymentGlobalVars
                                .isHaUnpairingOnActiveIsSuccess()) {
                    trigger = new ResponseTrigger(
                            FsmTriggerSingletonFactory
                                    .getTrigger(EnumeratedTrigger.GOTO_COLD_STATE));
                    // clear them.
                    clusteringDeploymentGlobalVars
                            .setWantToDoShowFailoverOnActiveAfterAppSyncSuccessOnHA(false);
                    clusteringDeploymentGlobalVars
                            .setHaUnpairingOnActiveIsSuccess(false);
                } else {
                    trigger = new ResponseTrigger(
                            FsmTriggerSingletonFactory
                                    .getTrigger(EnumeratedTrigger.GOTO_ACTIVE_INIT_STATE));
                }
            } else if (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY) {
                // Checked in priority order and the first match wins, clearing only its own flag;
                // example: with both the master-switch rollback and cold-state flags set, the
                // rollback trigger is queued and the cold-state flag stays true here.
                if (clusteringDeploymentGlobalVars
                        .isHAUnparingOnStandbyAppFinalizeSucess()) {
                    trigger = new ResponseTrigger(
                            FsmTriggerSingletonFactory
                                    .getTrigger(EnumeratedTrigger.GOTO_COLD_STATE));
                    clusteringDeploymentGlobalVars
                            .setHAUnparingOnStandbyAppFinalizeSucess(false);
                } else if (clusteringDeploymentGlobalVars
                        .isWantToDoRollbackLinaSensorConfigsForMasterSwitch()) {
                    // clear the variable
                    trigger = new ResponseTrigger(
                            FsmTriggerSingletonFactory
                                    .getTrigger(EnumeratedTrigger.CLUSTER_SLAVEROLLBACK_LINA_SNORT_ON_MASTER_SWITCH_DURING_DEPLOYMENT));
                    clusteringDeploymentGlobalVars
                            .setWantToDoRollbackLinaSensorConfigsForMasterSwitch(false);
                } else if (clusteringDeploymentGlobalVars
                        .isWantToGoToColdState()) {
                    trigger = new ResponseTrigger(
                            FsmTriggerSingletonFactory
                                    .getTrigger(EnumeratedTrigger.GOTO_COLD_STATE));
                    // clear the flag
                    clusteringDeploymentGlobalVars
                            .setWantToGoToColdState(false);
                } else {
                    trigger = new ResponseTrigger(
                            FsmTriggerSingletonFactory
                                    .getTrigger(EnumeratedTrigger.GOTO_STANDBY_INIT_STATE));
                }
            } else if (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_MASTER) {
                // The cluster master always returns to its init state; no flags are consulted or
                // cleared.
                trigger = new ResponseTrigger(
                        FsmTriggerSingletonFactory
                                .getTrigger(EnumeratedTrigger.GOTO_CLUSTER_MASTER_INIT_STATE));
            } else if (clusteringDeploymentGlobalVars
                    .isWantToDoRollbackLinaSensorConfigsForMasterSwitch()) {
                // Reached for every remaining mode, using the same priority as the standby branch:
                // master-switch rollback, then cold state, then slave init.
                trigger = new ResponseTrigger(
                        FsmTriggerSingletonFactory
                                .getTrigger(EnumeratedTrigger.CLUSTER_SLAVEROLLBACK_LINA_SNORT_ON_MASTER_SWITCH_DURING_DEPLOYMENT));
                clusteringDeploymentGlobalVars
                        .setWantToDoRollbackLinaSensorConfigsForMasterSwitch(false);
            } else if (clusteringDeploymentGlobalVars.isWantToGoToColdState()) {
                trigger = new ResponseTrigger(
                        FsmTriggerSingletonFactory
                                .getTrigger(EnumeratedTrigger.GOTO_COLD_STATE));
                // clear the flag
                clusteringDeploymentGlobalVars.setWantToGoToColdState(false);
            } else {
                trigger = new ResponseTrigger(
                        FsmTriggerSingletonFactory
                                .getTrigger(EnumeratedTrigger.GOTO_CLUSTER_SLAVE_INIT_STATE));
            }

            // The flag is cleared only on this non-single-device path, after the trigger is
            // queued.
            insertResponseTriggerIntoQ(trigger);
            if (deploymentInfo.isHaSetupInProgress()) {
                deploymentInfo.setHaSetupInProgress(false);
                logger.trace("Setting haSetupInProgress to false on device");
            }
        }

        if (logger.isTraceEnabled()) {
            // Dumps the Lina message map only when trace logging is on, as it is purely
            // diagnostic.
            getLinaCommunicator().printMsgMap();
        }

        // The end time must be recorded before totalEndToEndTime reads it a few lines below.
        TimeUtils.getInstance().setEndLogTime(
                EnumeratedLogTime.TOTAL_DEPLOYMENT_TIME);
        logger.debug("App Configuration Deployment Time: "
                + TimeUtils.getInstance().getTotalTime(
                        TimeUtils.getInstance().sensorApplyMatch)
                + " milliseconds");
        logger.debug("Lina Configuration Deployment Time: "
                + TimeUtils.getInstance().getTotalTime(
                        TimeUtils.getInstance().linaApplyMatch)
                + " milliseconds");
        logger.debug("End to End Deployment Time: "
                + TimeUtils.getInstance().totalEndToEndTime(
                        EnumeratedLogTime.TOTAL_DEPLOYMENT_TIME)
                + " milliseconds");

        // Cleared only after its last uses in the send decision and the standalone repair above;
        // moving this earlier would change both.
        deploymentInfo.setDeploymentType(null);

        // Runs after every one-shot flag above has been read, so the trigger choice is made before
        // the reset.
        clusteringDeploymentGlobalVars.resetClusteringVariables();

        if (DeploymentInfo.getDeploymentInfo().isReleaseClusterHold()) {
            // The release request is sent once and the flag is cleared straight after, so the next
            // deployment does not repeat it.
            getLinaCommunicator().sendClusterNodeStatusReleaseRequest();
            DeploymentInfo.getDeploymentInfo().setReleaseClusterHold(false);
        }

        logger.debug("is mode change applied - "
                + deploymentInfo.isModeChangeApplied());
        // Reboots only when a mode change was applied, the deployment succeeded and the unit ended
        // in SINGLE_DEVICE_MODE.
        if (deploymentInfo.isModeChangeApplied()
                && deploymentStatus.getStatus() == DeploymentStatus.Status.SUCCESS
                && deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
            try {
                logger.debug("Before rebooting device");

                // An exit value of 0 counts as success; any other value is only logged. Throwable
                // is caught so a launch failure cannot escape doIt and skip the flag reset that
                // follows.
                LinuxSystemCommand.CommandResult commandResult = perlCall.systemCmdWithOutput(HelperUtils.getSystemCommandPrefix()+_REBOOT_COMMAND);
                if (commandResult.exitValue == 0)
                    logger.debug(" Rebooting device successful - "
                            + commandResult.outputStr);
                else
                    logger.debug(" Rebooting device failed - "
                            + commandResult.outputStr);
            } catch (Throwable t) {
                logger.error("Error while rebooting device", t);
            }
        }
        // Reset the flag
        DeploymentInfo.getDeploymentInfo().setModeChangeApplied(false);

    }

    /**
     * Reads the slave bundle path from the clustering globals and moves it to DEPLOY_PREFIX plus
     * SUCCESS_ARCHIVE_NAME; doIt calls it only on standby or slave units after a successful app
     * finalize. The path is read twice from the singleton, once for the log and once for the move.
     */
    public void movePolicyBundleToCurrentPolicyBundle() {
        logger.debug("Moving "
                + ClusteringDeploymentGlobalVars
                        .getClusteringDeploymentGlobalVars()
                        .getPolicyBundlePathInSlave()
                + " to "
                + Constants.DEPLOY_PREFIX
                + Constants.SUCCESS_ARCHIVE_NAME
                + " on successful configuration Apply on Slave unit");
        FileOperations.move(
                ClusteringDeploymentGlobalVars
                        .getClusteringDeploymentGlobalVars()
                        .getPolicyBundlePathInSlave(), Constants.DEPLOY_PREFIX
                        + Constants.SUCCESS_ARCHIVE_NAME);
    }

}
