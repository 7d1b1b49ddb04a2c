/*
 * Sends the end-config-sequence command to the peer once deployment steps finish and, if delivery
 * is confirmed, marks the deployment SUCCESS. A dead peer skips the send and lets the phase pass.
 * Incoming events go to the shared cluster message handler, and a rollback of this phase only
 * marks the deployment FAILURE.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.messagehandlers.EndConfigSequenceCommandHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class EndConfigSeq extends AbstractDeploymentPhase {

	private static Logger logger = Logger.getLogger(EndConfigSeq.class);
	@Override
	public void onError(String error, DeploymentContext context) {
	}

	@Override
	public boolean phaseExecute() {
		if(!DeploymentHelper.checkPeerAliveStatusFromContext(getDeploymentContext())) {
			//If the standby is not alive, then dont send end-config-sequence
			logger.info("Peer is not alive, hence skipping sending end-config-sequence request to standby");
			return true;
		}

		//send end-config-sequence
		DeploymentContext context = getDeploymentContext();
		Map<String, Object> endConfigSeqResponseMap = null;
		EndConfigSequenceCommandHandler endConfigSeqMsgHandler = (EndConfigSequenceCommandHandler) CdMessageTypes.END_CONFIG_SEQUENCE_COMMAND.getCdMessageHandler();
		try{
			// Any exception while sending fails the phase immediately, leaving the deployment
			// status as it was.
			endConfigSeqResponseMap = endConfigSeqMsgHandler.sendCommandAndGetResponse(context , Constants.DEFAULT_CMD_TIMEOUT);
		} catch (Exception e){
			logger.error("Error while sending end-config-sequence request", e);
			return false;
		}
		// Success needs a response map, no "error" entry and a delivery confirmation status of 1;
		// anything else fails the phase.
		if(endConfigSeqResponseMap != null
				&& endConfigSeqResponseMap.get("error") == null
				&& ((Integer)endConfigSeqResponseMap.get("ClusterMsgDeliveryConfirmationStatus")).intValue() == 1 ) {
			logger.debug("Successfully sent end-config-sequence to active/master");
			// SUCCESS is set only when no rollback has started and the status is not already
			// FAILURE (compared case-insensitively), so an earlier failure is never overwritten.
			if (context.get("ROLLBACK_INITIATED") == null){//okay, success
				String deploymentStatus = context.getDeploymentStatus();
				if(!deploymentStatus.equalsIgnoreCase(DeploymentStatus.Status.FAILURE.toString())){
					context.setDeploymentStatus(DeploymentStatus.Status.SUCCESS.toString());
				}
			}
		} else {
			logger.error("Failed to send end-config-sequence request");
			return false;
		}
		return true;
	}

	@Override
	public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context){
		// Returns no rollback phases; failing here only marks the deployment status FAILURE.
		context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
		return null;
	}

	public void handleFtdEvent(MessageType msg) {
		boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(
				Phases.ENDCONFIGSEQ.toString(), msg);
		// Non-ignored events go to the shared cluster config message handler, tagged with this
		// phase.
		if (!isIgnorableEvent) {
			DeploymentHelper.processClusterConfigMessage(deploymentContext,
					msg, Phases.ENDCONFIGSEQ);
		}

	}
}
