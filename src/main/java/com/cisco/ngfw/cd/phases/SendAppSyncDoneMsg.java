/*
 * Sends Cluster-App-Sync-Done to LINA through the handler registered for that message type and
 * waits up to the default command timeout for the reply. The phase succeeds only if a reply
 * arrives, it has no "error" entry, and the context records no app-conf failure. On success it
 * puts the CLUSTER_APP_SYNC_DONE_SENT marker into the context; RemoteConfigDone also sets that
 * marker when handling an abort. Rollback uses the default active plan.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.messagehandlers.ClusterAppSyncDoneHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.configdispatcher.enums.Constants;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SendAppSyncDoneMsg extends AbstractDeploymentPhase {

    private static Logger logger = Logger.getLogger(SendAppSyncDoneMsg.class);

    @Override
    public boolean phaseExecute() {

        DeploymentContext context = getDeploymentContext();
        Map<String, Object> ClusterAppSyncDoneResponseMap = null;

        // The handler registered for CLUSTER_APP_SYNC_DONE must be a ClusterAppSyncDoneHandler.
        // The cast below sits outside the try, so any other type would throw out of phaseExecute.
        logger.debug("Trying to send Cluster-App-Sync-Done request to LINA during deployment");
        // Send Cluster-App-Sync-Done to lina and wait for response
        ClusterAppSyncDoneHandler appSyncDoneMsgHandler = (ClusterAppSyncDoneHandler) CdMessageTypes.CLUSTER_APP_SYNC_DONE
                .getCdMessageHandler();
        try {
            ClusterAppSyncDoneResponseMap = appSyncDoneMsgHandler.sendCommandAndGetResponse(
                    context, Constants.DEFAULT_CMD_TIMEOUT);
        } catch (Exception e) {
            logger.error("Error while sending Cluster-App-Sync-Done", e);
            return false;
        }

        // A missing reply map and a reply carrying any "error" value both fail the phase without
        // setting the sent marker.
        if (ClusterAppSyncDoneResponseMap == null
                || ClusterAppSyncDoneResponseMap.get("error") != null) {
            logger.error("Failed to send Cluster-App-Sync-Done");
            return false;
        }

        logger.debug("Successfully sent AppSyncDone to Lina and got back AppSyncDone-response");
        // Even after a good reply, the mere presence of this context entry fails the phase; its
        // value is only logged.
        if (null != context.get("DC_APP_CONF_FAILURE_MSG")) {
            logger.error("App sync application failed on standby with reason="
                    + context.get("DC_APP_CONF_FAILURE_MSG"));
            return false;
        }

        // Set only after every check has passed.
        context.put("CLUSTER_APP_SYNC_DONE_SENT",
                "CLUSTER_APP_SYNC_DONE_SENT");
        return true;
    }

    @Override
    public void onError(String error, DeploymentContext context) {
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // The default active rollback plan applies to every deployment type.
        return DeploymentHelper.getRollbackPhases(context,
                "DEFAULT_ACTIVE_ROLLBACK");
    }
}
