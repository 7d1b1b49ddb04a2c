/*
 * Runs the LINA config-apply step of a deployment state machine. doIt starts the apply timer and
 * calls applyLinaConfig. That method initializes the StartDeployment once, then either sends
 * config to LINA (single device, normal type) or queues a cold-state trigger for cluster
 * operation. Each LINA response comes back through gotoSwitchState, which appends the output to a
 * running log and then sends the remaining chunks, ends on a deferred hold failure, or queues a
 * success trigger. Standby/slave events, other events and hold-timeout responses share singleton
 * flags in ClusteringDeploymentGlobalVars (chunk sent, hold abort pending, self-expulsion), so a
 * hold failure that arrives while a chunk is outstanding is acted on only after that chunk's
 * response.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedLogTime;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.TimeUtils;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.PostDeployUtils;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * Action run by the stateless4j state machine with a StartDeployment; it keeps the message and the
 * LINA output between callbacks.
 */
public class LinaConfigApplicationActions extends CommunicatorAwareAction implements
	Action1<StartDeployment> {

    private static final Logger logger = Logger
	    .getLogger(LinaConfigApplicationActions.class);
    /**
     * Set by applyLinaConfig; the other handlers read its transaction id and chunks, so
     * applyLinaConfig must have run before they are called.
     */
    private StartDeployment startDeploymentMessage;
    /**
     * Stays null until the first initialization, which resets it to an empty string. Each response
     * then appends a newline and the output, so outputs "A" and "B" give "\nA\nB".
     */
    private String linaLog = null;

    public LinaConfigApplicationActions(
	    LinaCommunicatorInterface linaCommunicator,
	    CcmCommunicatorInterface ccmCommunicator,
	    AppCommunicatorInterface appCommunicator,
	    BlockingDeque<ResponseTrigger> responseQueue) {

	super(linaCommunicator, ccmCommunicator, appCommunicator, responseQueue);

    }

    /**
     * Handles a standby/slave event reported by LINA. For a normal deployment
     * or a become-stand-alone deployment the config apply is reported as
     * failed and the node requests its own expulsion; otherwise the LINA
     * config apply continues.
     * 
     * @param trigger name of the trigger received from LINA
     */
    public void handleStandBySlaveEventFromLina(String trigger) {

	DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
	ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars
		.getClusteringDeploymentGlobalVars();

	// The null check must come first because Enum.valueOf throws NullPointerException on a null
	// name; a type string with no matching constant throws IllegalArgumentException.
	if ((deploymentInfo.getDeploymentType() != null)
		&& (EnumeratedDeploymentTypes
			.valueOf(deploymentInfo.getDeploymentType()) == EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT
			|| EnumeratedDeploymentTypes
				.valueOf(deploymentInfo.getDeploymentType()) == EnumeratedDeploymentTypes.BECOME_STAND_ALONE
			|| EnumeratedDeploymentTypes
				.valueOf(deploymentInfo.getDeploymentType()) == EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE)) {

	    DeploymentStatus deploymentStatus = new DeploymentStatus();
	    deploymentStatus.setLinaOutput(linaLog);
	    deploymentStatus.setStatus(DeploymentStatus.Status.FAILURE);
	    deploymentStatus
		    .setLog("Lina Config application was incomplete as unit is transitioning to standby. The deployment has to be retried as device has a partial config applied");
	    deploymentStatus.setTransactionId(startDeploymentMessage
		    .getTransactionId());

	    // The end time is recorded on this failure path too, so the apply duration covers the
	    // partial apply.
	    TimeUtils.getInstance().setEndLogTime(EnumeratedLogTime.LINA_APPLY_TIME);

	    // The failure status is kept in shared state and not queued as a trigger here.
	    clusteringDeploymentGlobalVars
		    .setDeploymentStatusForSlaveTransition(deploymentStatus);

	    deploymentInfo = DeploymentInfo.getDeploymentInfo();

	    // Only STANDBY_HA_MODE and CLUSTER_SLAVE_MODE send an expulsion request; any other known
	    // trigger sends none but still sets the self-expulsion flag below.
	    if (EnumeratedTrigger.valueOf(trigger) == EnumeratedTrigger.STANDBY_HA_MODE)
		getLinaCommunicator()
			.sendHaNodeExpulsionRequestForStandby(
				deploymentInfo.getClusterNodeHostName(String
					.valueOf(deploymentInfo.getNodeId())));
	    else if (EnumeratedTrigger.valueOf(trigger) == EnumeratedTrigger.CLUSTER_SLAVE_MODE)
		getLinaCommunicator().sendClusterNodeExpulsionRequestForSelf(
			deploymentInfo.getClusterName(),
			deploymentInfo.getClusterNodeHostName(String
				.valueOf(deploymentInfo.getNodeId())));

	    // Mark that this node is expelling itself
	    clusteringDeploymentGlobalVars.setExpulsionForSelf(true);

	} else {
	    // Other deployment types continue applying the LINA config
	    getLinaCommunicator().applyLinaConfig(startDeploymentMessage);
	}
    }

    /**
     * If a hold timeout/abort was deferred while a chunk was outstanding, the flag is cleared
     * first so the end-deployment trigger is queued once, using the stored error message;
     * otherwise the config is sent again and the chunk is marked as outstanding.
     */
    public void handleOtherEventFromLina() {

	ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars
		.getClusteringDeploymentGlobalVars();

	if (clusteringDeploymentGlobalVars.isLinaHoldTimeoutAbortAndAppSync()) {

	    clusteringDeploymentGlobalVars
		    .setLinaHoldTimeoutAbortAndAppSync(false);

	    insertResponseTriggerIntoQ(HelperUtils
		    .gotoEndDeploymentNotificationStateOnLinaHoldFailures(clusteringDeploymentGlobalVars
			    .getLinaHoldAbortErrorMessage()));
	} else {

	    getLinaCommunicator().applyLinaConfig(startDeploymentMessage);
	    // Set after sending; handleHoldTimeoutHoldAbortAndAppSyncTimeoutResponseFromLina reads it
	    // to decide whether to defer a hold failure.
	    clusteringDeploymentGlobalVars.setLinaCliChunkSent(true);
	}
    }

    public void applyLinaConfig(StartDeployment startDeploymentMessage) {

	this.startDeploymentMessage = startDeploymentMessage;

	// For events where the state is re-entrant, the status message from
	// previous rounds have to be preserved.
	if (!startDeploymentMessage.isInitialized()) {
	    // The initializing is done only once at the beginning;
	    linaLog = "";
	    // The empty log is stored on the message, which carries it across re-entrant rounds.
	    this.startDeploymentMessage.setLinaLog(linaLog);

	    boolean initialized = getLinaCommunicator()
		    .initializeStartDeployment(startDeploymentMessage);
	    // When initialization fails, nothing is sent and no trigger is queued.
	    if (!initialized)
		return;
	}

	// Any other combination, including a non-single-device mode with a null type, takes the
	// cluster branch.
	DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
	// Single device with a normal (or unset) deployment type
	if (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
		&& (deploymentInfo.getDeploymentType() == null || EnumeratedDeploymentTypes
			.valueOf(deploymentInfo.getDeploymentType()) == EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT)) {

	    // Send the config to Lina
	    getLinaCommunicator().applyLinaConfig(startDeploymentMessage);
	} else {
	    // Cluster operation
	    insertResponseTriggerIntoQ(new ResponseTrigger(
		    FsmTriggerSingletonFactory
			    .getTrigger(EnumeratedTrigger.GO_TO_COLD_STATE_DURING_LINA_APPLY)));
	}
    }

    /**
     * The start time is recorded here only; the chunk loop in gotoSwitchState calls
     * applyLinaConfig directly, so the timer is not restarted between chunks.
     */
    @Override
    public void doIt(StartDeployment startDeployment) {

	TimeUtils.getInstance().setStartLogTime(EnumeratedLogTime.LINA_APPLY_TIME);
	applyLinaConfig(startDeployment);
    }

    /**
     * Go to Switch state is called from the FSM.
     * 
     * @param linaOutput output returned by LINA for the last chunk
     */
    public void gotoSwitchState(String linaOutput) {

	// Output accumulates across chunks and goes into the final DeploymentStatus.
	linaLog = linaLog + "\n" + linaOutput;
	startDeploymentMessage.setLinaLog(linaLog);
	ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars
		.getClusteringDeploymentGlobalVars();
	// A response has arrived, so no chunk is outstanding any more.
	if (clusteringDeploymentGlobalVars.isLinaCliChunkSent())
	    clusteringDeploymentGlobalVars.setLinaCliChunkSent(false);

	// Remaining chunks take priority. A deferred hold failure stays flagged until the last chunk's
	// response reaches this point.
	if (startDeploymentMessage.areChunksRemaining())
	    applyLinaConfig(startDeploymentMessage);
	else if (clusteringDeploymentGlobalVars
		.isLinaHoldTimeoutAbortAndAppSync()) {

	    clusteringDeploymentGlobalVars
		    .setLinaHoldTimeoutAbortAndAppSync(false);

	    insertResponseTriggerIntoQ(HelperUtils
		    .gotoEndDeploymentNotificationStateOnLinaHoldFailures(clusteringDeploymentGlobalVars
			    .getLinaHoldAbortErrorMessage()));
	} else {
	    // We are done.
	    DeploymentStatus deploymentStatus = new DeploymentStatus();
	    deploymentStatus.setLinaOutput(linaLog);
	    deploymentStatus.setStatus(DeploymentStatus.Status.SUCCESS);
	    deploymentStatus.setLog("Lina Config application was successful");
	    deploymentStatus.setTransactionId(startDeploymentMessage
		    .getTransactionId());

	    TimeUtils.getInstance().setEndLogTime(EnumeratedLogTime.LINA_APPLY_TIME);

	    logger.trace("Deployment Time for Lina Config Apply: "
		    + TimeUtils.getInstance().totalEndToEndTime(
			    EnumeratedLogTime.LINA_APPLY_TIME)
		    + " milliseconds");
	    
	    // The transaction id is read from the global StartDeployment, not from this action's own
	    // message.
	    long transId=ClusteringDeploymentGlobalVars.
        			 getClusteringDeploymentGlobalVars().getStartDeployment().getTransactionId();
	    
	    long endLinaApply=TimeUtils.getInstance().getEndTime(EnumeratedLogTime.LINA_APPLY_TIME);
	    // For example, a start of 1000 and an end of 4500 give a duration of 3500 milliseconds.
	    long totalLinaApplyTime=endLinaApply-TimeUtils.getInstance().getStartTime(EnumeratedLogTime.LINA_APPLY_TIME);
	    
	    PostDeployUtils.updateTelemetryFile(transId, PostDeployUtils.telemetryType.LINA_APPLY_END_TIME, endLinaApply);
	    PostDeployUtils.updateTelemetryFile(transId, PostDeployUtils.telemetryType.LINA_APPLY_DURATION, totalLinaApplyTime);

	    // The success trigger carries the DeploymentStatus as its typed payload.
	    insertResponseTriggerIntoQ(new ResponseTrigger(
		    FsmTriggerSingletonFactory
			    .getTrigger(EnumeratedTrigger.LINA_CONFIG_APPLICATION_SUCCESS),
		    DeploymentStatus.class, deploymentStatus));
	}
    }

    /**
     * Delegates flash cleanup for the deployment to the LINA communicator.
     */
    private void cleanupLinaFlash(StartDeployment startDeploymentMessage) {
	getLinaCommunicator().cleanupLinaFlash(startDeploymentMessage);

    }

    /**
     * Handles hold timeout, hold abort and app-sync timeout responses. They are ignored for a null
     * type, become-stand-alone or swap-active deployments. Otherwise they are deferred while a
     * chunk is outstanding or self-expulsion is under way, and end the deployment at once when
     * neither is true.
     */
    public void handleHoldTimeoutHoldAbortAndAppSyncTimeoutResponseFromLina(
	    String errorResponseMessage) {

	String deploymentType = DeploymentInfo.getDeploymentInfo()
		.getDeploymentType();

	// A null type short-circuits the condition before valueOf can throw.
	if ((deploymentType == null)
		|| (EnumeratedDeploymentTypes.valueOf(deploymentType) == EnumeratedDeploymentTypes.BECOME_STAND_ALONE || EnumeratedDeploymentTypes
			.valueOf(deploymentType) == EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE)
		|| (EnumeratedDeploymentTypes.valueOf(deploymentType) == EnumeratedDeploymentTypes.SWAP_ACTIVE)) {
	    // Ignore these timeout failures reported during unclustering or
	    // failover
	    logger.debug("Ignoring Hold Timeout/Abort And App Sync Timeout Response From Lina during HA un-pairing (or) Swap Active process");

	} else {

	    // Once we receive this response from lina we will process this after
	    // all the processing for previous Cli chunk we have sent is
	    // completed.
	  
	    
	    if (ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
		    .isLinaCliChunkSent()||ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().isExpulsionForSelf()) { 
		
		// The message is stored before the flag is set, so a reader that sees the flag can read
		// the message.
		ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
		.setLinaHoldAbortErrorMessage(errorResponseMessage);
		
		ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
			.setLinaHoldTimeoutAbortAndAppSync(true);
		
		logger.debug("Processing Hold Timeout/Abort And App Sync Timeout Response From Lina after response is received for lina cli chunk or skip incase node is already being self expelled");

		
	    } else { // No cli chunk is pending with lina, so end the deployment now
	    	// The message is stored on the immediate path as well, so shared state matches
	    	// whichever path ended the deployment.
	    	ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
    		.setLinaHoldAbortErrorMessage(errorResponseMessage);
	    	
		insertResponseTriggerIntoQ(HelperUtils
			.gotoEndDeploymentNotificationStateOnLinaHoldFailures(errorResponseMessage));
	    }


	}

    }
}
