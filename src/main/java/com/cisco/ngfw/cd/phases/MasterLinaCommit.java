/*
 * On a master lina commit failure, the Cluster-App-Conf-Rollback-Request message is added to the
 * rollback parameters only when the HA failure happened on this node, and
 * MASTER_LINA_COMMIT_ROLLBACK is returned either way.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MasterLinaCommit extends LinaCommit {

    private static Logger logger = Logger.getLogger(MasterLinaCommit.class);

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
      if (DeploymentHelper.isFailureOfHAInCurrentNode(context)) {
          DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Rollback-Request");
      }
      return DeploymentHelper.getRollbackPhases(context, "MASTER_LINA_COMMIT_ROLLBACK");
    }
}
