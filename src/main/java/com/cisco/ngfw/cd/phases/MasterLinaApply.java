/*
 * Chooses the rollback set after a master lina apply failure. When LinaHelper reports a rollback
 * is needed, lina-only deployments get MASTER_LINA_ONLY_ROLLBACK and all other types get
 * MASTER_LINA_ROLLBACK. Otherwise the skip is logged to the deployment status,
 * IS_ROLLBACK_REQUIRED is set false and MASTER_LINA_COMMIT_CLEAN is returned.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.LinaHelper;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.messages.DeploymentStatus;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MasterLinaApply extends LinaApply {

    private static Logger logger = Logger.getLogger(MasterLinaApply.class);

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        boolean isRollbackRequired = LinaHelper.isRollbackRequired(context);
        EnumeratedDeploymentTypes deployType = context.getDeploymentType();
        if (isRollbackRequired) {
            // In both branches the cluster rollback request message is added only when the HA
            // failure happened on this node.
            if (DeploymentHelper.isFailureOfHAInCurrentNode(context)){
                DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Rollback-Request");
            }
            if (deployType != EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT) {
                return DeploymentHelper.getRollbackPhases(context, "MASTER_LINA_ROLLBACK");
            } else
                return DeploymentHelper.getRollbackPhases(context, "MASTER_LINA_ONLY_ROLLBACK");
        } else {
            logger.debug(
                    "rollback flow not exercised as Lina and SNORT are in sync. However, write mem is done with purgeHitCount=true, to enable LINA to load the deleted rules file");
            DeploymentStatus status = context.getDeploymentStatusMsg();
            status.appendLog(
                    "\nRollback skipped as Lina and SNORT are in sync\nWrite mem executed as Lina and SNORT are in sync\n");
            if (DeploymentHelper.isFailureOfHAInCurrentNode(context)) {
                DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Rollback-Request");
            }
            // Stored in the context so later phases can read that rollback was skipped.
            context.put("IS_ROLLBACK_REQUIRED", false);
            return DeploymentHelper.getRollbackPhases(context, "MASTER_LINA_COMMIT_CLEAN");
        }

    }
}
