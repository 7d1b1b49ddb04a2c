package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.Exceptions.TimeoutException;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.utils.PhaseWaitNotify;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.NodeStatus;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Break-HA Lina apply. Success, or a failed apply with failover config already gone, blocks until
 * a cluster state event or an abort calls signalDone.
 */
public class BreakLinaApply extends LinaApply {
	private static final Logger logger = Logger.getLogger(BreakLinaApply.class);

	/**
	 * One wait/notify object per phase instance. phaseExecute holds on it, and handleFtdEvent and
	 * the abort handlers release it.
	 */
	private PhaseWaitNotify phaseWaitNotify = new PhaseWaitNotify();
	/**
	 * Set from the event thread. It is read only after the wait returns, to decide the phase
	 * result.
	 */
	private boolean isError = false;

	/**
	 * Runs the Lina apply for the break-HA operation and then waits until
	 * handleFtdEvent or an abort signals that the phase is done.
	 * 
	 * If the apply fails, the failover configuration is checked. When it has been
	 * cleared, no rollback is required and the phase still waits for the signal;
	 * otherwise a rollback is required and the phase returns without waiting.
	 * 
	 * @return bool indicating the status of this phase execution.
	 */
	@Override
	public boolean phaseExecute() {
			boolean phaseStatus = super.phaseExecute();
			if (!phaseStatus) {
				logger.error("BreakLinaApply Phase Failed");
				// The flag is set before parsing so that if the check returns "config remains",
				// getRollbackPhases picks the default active rollback.
				deploymentContext.put("IS_ROLLBACK_REQUIRED", true);
				boolean waitFlag = false;
				try {
					// Returns true when "failover lan unit" is absent, meaning the break already
					// took effect despite the failed apply.
					boolean hasFailoverConfigsCleared = parseDetermineBreakLinaApplyFailureResponse(
							deploymentContext);
					if (hasFailoverConfigsCleared) {
						waitFlag = true;
					} else {
						logger.info("BreakLinaApply Phase - Not Going into an infinite wait, to process events");
					}
				} catch (Exception e) {
					logger.error("Error in executing/parsing cli " + Constants.SHOW_RUNNING_CONFIG_FAILOVER + " output",
							e);
					// If the CLI output can't be read, the phase assumes the config remains
					// and returns without waiting, so the full rollback is run.
					waitFlag = false;
				}

				if (waitFlag) {
					// No full rollback is needed. getRollbackPhases then only does the Lina commit
					// cleanup.
					deploymentContext.put("IS_ROLLBACK_REQUIRED", false);
					waitLogic();
					if (isError) {
						logger.error("BreakLinaApply Phase is notified with an error");
					}
				}
				// The phase still reports failure even after a successful wait, so the
				// rollback/cleanup path runs.
				return false;
			}

			logger.info("BreakLinaApply Phase Passed");
			deploymentContext.put("IS_ROLLBACK_REQUIRED", false);
			// This blocks until handleFtdEvent sees CLUSTER_STATE_DISABLED or an abort arrives;
			// there is no timeout here.
			waitLogic();
			if(isError) {
				logger.error("BreakLinaApply Phase is notified with an error");
				return false;
			} else {
				logger.info("BreakLinaApply Phase is notified without any error");
				return true;
			}
	}

	/**
	 * The method parses the output of the running failover config cli and 
	 * gives the signal for whether the next phase of rollback should be taken or not  
	 * @return true if the output contains no "failover lan unit" line, else false. 
	 */
	private boolean parseDetermineBreakLinaApplyFailureResponse(DeploymentContext deploymentContext) throws MessageHandlerException, InterruptedException, TimeoutException {
		Map<String, Object> OutputMapShowRunningConfigFailover = DeploymentHelper
				.determineBreakLinaApplyFailure(deploymentContext);
		// Assumes the helper's map holds the SHOW_RUNNING_CONFIG_FAILOVER key. A missing key
		// throws, which is caught in phaseExecute.
		String output = OutputMapShowRunningConfigFailover.get(Constants.SHOW_RUNNING_CONFIG_FAILOVER).toString();
		logger.info("Output of cli " + Constants.SHOW_RUNNING_CONFIG_FAILOVER + " - " + output);
		String failoverRegex = "failover lan unit";// Its presence means failover configuration remains
		Pattern pattern = Pattern.compile(failoverRegex);
		Matcher matcher = pattern.matcher(output);
		// This is a plain substring search. For example, output containing "failover lan unit
		// primary" gives false, meaning the config remains.
		return !matcher.find();
	}

	private void waitLogic() {
		try {
			logger.info("BreakLinaApply Phase - Going into an infinite wait, to process events");
			// An interrupt ends the wait the same way a signal does, and isError keeps its current
			// value.
			phaseWaitNotify.holdTillDone();
			logger.info("BreakLinaApply Phase - Out of the infinite wait");
		} catch (InterruptedException e) {
			logger.debug("BreakLinaApply Phase Phase is interrupted");
		}
		logger.debug("BreakLinaApply Phase is stopping.");
	}

	/**
	 * Handle FTDEvents received during the BreakLinaApply phase
	 * 
	 * @see com.cisco.ngfw.cd.api.AbstractDeploymentPhase#handleFtdEvent(com.cisco.ngfw.messages.MessageType)
	 */
	@Override
	public void handleFtdEvent(MessageType msg) {
		// Skip events that should be ignored in this phase
		boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(getCurrentPhaseName(), msg);
		if (isIgnorableEvent) {
			return;
		}

		// Stays -1 unless a Cluster-Node-State-Event sets it.
		int state = -1;
		if (deploymentContext != null) {
			ClusteringMessage clusteringMsg = DeploymentHelper.parseclusteringMessage(msg);
			switch (msg.getName()) {
				case "Cluster-Node-State-Event": {
					state = clusteringMsg.getState();
					int msgNodeId = clusteringMsg.getNodeId();
					logger.debug(String.format(
							"Received a cluster node state event while in BreakLinaApply phase from node=%d, with state=%s",
							msgNodeId, state));
					// The event is expected to be for the current node
					if (DeploymentHelper.isMessageForMe(clusteringMsg)) {
						DeploymentHelper.updateNodeStateAndSendMsgToCcm(clusteringMsg);
						// Only the disabled state ends the wait. Other states are logged and the
						// phase keeps waiting.
						if (DeploymentHelper.getNodeStateFromState(state) == NodeStatus.State.CLUSTER_STATE_DISABLED) {
							logger.debug("The event received is valid. Processing the event-state=" + state);
							// Update the HA state file for the break
							if(!DeploymentHelper.updateHaStateFileOnBreak(deploymentContext)) {
								// A failed state file write still releases the wait, but makes
								// phaseExecute return false.
								isError = true;
							}
							// On error, signalDone may run a second time at the end of this
							// method.
							phaseWaitNotify.signalDone();
						} else {
							logger.debug(
									"Received an invalid event in BreakLinaApply Phase with state=" + state + " . Ignoring it.");
						}
					} else {
						logger.error("The message was expected to be for this standby node");
						// Events for other nodes return early, so the isError check below is
						// skipped.
						return;
					}
					break;
				}
				default: {
					// Nothing to do for other messages
					logger.debug("Ignoring " + msg.getName() + " in BreakLinaApply Phase");
					break;
				}
			}
		} else {
			// Without a context the event can't be checked, so the wait is released as an error.
			isError = true;
			logger.error("Failed to read DeploymentContext from DB");
		}

		if (isError) {
			phaseWaitNotify.signalDone();
		}
	}

	@Override
	public boolean canPhaseProcessEvent(MessageType message) {	
		// Unlike the other break phases, this phase accepts all events; filtering is done in
		// handleFtdEvent.
		return true;
	}
	
	/**
	 * Releases the wait in phaseExecute.
	 * 
	 * @see com.cisco.ngfw.cd.api.AbstractDeploymentPhase#handleAbortHaDeploymentInPhase(com.cisco.ngfw.messages.MessageType)
	 */
	@Override
	public void handleAbortHaDeploymentInPhase(MessageType abortMsg) {
		phaseWaitNotify.signalDone();
	}
	
	/**
	 * Updates the HA state file and releases the wait in phaseExecute.
	 */
	@Override
	public void handleAbortHaDeployment(MessageType msg) {
		logger.error("AbortHaDeployment received in BreakLinaApply. Ignoring");
		// Update the status of the ha-state file
		if(!DeploymentHelper.updateHaStateFileOnBreak(deploymentContext)) {
			// A failed state file update marks the deployment failed. The wait is released either
			// way.
			deploymentContext.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
		}
		handleAbortHaDeploymentInPhase(msg);
	}

	/**
	 * BreakLinaApply rollback uses the default active rollback when required,
	 * otherwise Lina-Commit cleanup
	 * 
	 * @return Map<String, List<Phase>>
	 */
	@Override
	public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
		DeploymentHelper.updateRollbackParams(context);
		// A missing flag is treated as false, so the cleanup branch is taken.
		if (null != context.get("IS_ROLLBACK_REQUIRED")
				&& Boolean.TRUE.equals(context.get("IS_ROLLBACK_REQUIRED"))) {
			return DeploymentHelper.getRollbackPhases(context, "DEFAULT_ACTIVE_ROLLBACK");
		} else {
			logger.debug("Deployment failed but no rollback is exercised as failover config is cleared.");
			// The failover configuration is already cleared, so only the cleanup is done.
			DeploymentStatus status = context.getDeploymentStatusMsg();
	        status.appendLog("\nRollback skipped as failover configuration is successfully removed\nWrite mem executed.\n");
	            
	        // Only the commit cleanup runs, keeping the already cleared failover config.
	        return DeploymentHelper.getRollbackPhases(context, "ACTIVE_LINA_COMMIT_CLEAN");
		}
	}
}
