/*
 * Active-node file copy phase that filters cluster responses, records which remote responses
 * arrived for rollback, and picks a rollback plan by platform. canPhaseProcessEvent refuses a
 * Cluster-App-Conf-Apply-Response with status 1 and accepts every other message. handleFtdEvent
 * records apply and unarchive responses in the rollback parameters unless the helper marks them
 * ignorable for this phase.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.Util;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ActiveLinaFileCopy extends LinaFileCopy {

    private static Logger logger = Logger.getLogger(ActiveLinaFileCopy.class);

    /**
     * The message is unmarshalled just to read its status: an apply response with status 1 gives
     * false, one with status 0 gives true, and any other message name gives true without
     * unmarshalling.
     */
    public boolean canPhaseProcessEvent(MessageType msg) {
        if (msg.getName().equalsIgnoreCase("Cluster-App-Conf-Apply-Response")) {
            DeploymentHelper.addClusterTagifNotpresent(msg);
            ClusteringMessage clusterinMessage = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(msg.getContent(), ClusteringMessage.class);
            int appConfApplyStatus = clusterinMessage.getStatus();
            if (appConfApplyStatus == 1) {
            	return false;
            }
        }
        return true;
    }

    @Override
    public void handleFtdEvent(MessageType msg) {
        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.LINAFILECOPY.toString(), msg);
        logger.info("isIgnorableEvent :::: " + isIgnorableEvent);
        if (!isIgnorableEvent) {
            if (msg.getName().equalsIgnoreCase("Cluster-App-Conf-Apply-Response")) {
                DeploymentHelper.updateRollbackParamsWithMessage(deploymentContext,
                        msg.getName());
            }
            if (msg.getName().equalsIgnoreCase("Cluster-App-UnArchive-Response")) {
                DeploymentHelper.updateRollbackParamsWithMessage(deploymentContext, msg.getName());
            }
        }
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
    	// When this node's HA failed, the peer is told to roll back its app config and the request
    	// is recorded before the local plan is chosen.
    	if (DeploymentHelper.isFailureOfHAInCurrentNode(context)) {
            DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Rollback-Request");
            MessageHelper.sendClusterAppConfRollbackRequest(context);
    	}

    	// Util.isKP() selects the SSP-plus-Lina plan; otherwise the HA Lina file copy plan is
    	// used.
    	if (Util.isKP()) {
    		return DeploymentHelper.getRollbackPhases(context,
                    "ACTIVE_SSP_PLUS_LINA_FILE_COPY_ROLLBACK");
    	} else {
    		return DeploymentHelper.getRollbackPhases(context, "HA_ACTIVE_LINA_FILE_COPY_ROLLBACK");
    	}
    }

    @Override
    public void handleAbortHaDeploymentInPhase(MessageType abortMsg) {
        logger.debug("AbortHaDeployment received in LinaFileCopy phase.");
    }
}
