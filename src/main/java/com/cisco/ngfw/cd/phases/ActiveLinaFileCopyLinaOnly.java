/*
 * Lina-only variant of the active file copy phase that keeps the parent's event handling but
 * always returns the Lina-only rollback plan, after recording and sending an app config rollback
 * request to the peer when this node's HA failed.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ActiveLinaFileCopyLinaOnly extends ActiveLinaFileCopy {

    private static Logger logger = Logger.getLogger(ActiveLinaFileCopyLinaOnly.class);

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {

      if (DeploymentHelper.isFailureOfHAInCurrentNode(context)) {
            DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Rollback-Request");
            MessageHelper.sendClusterAppConfRollbackRequest(context);
      }
    	return DeploymentHelper.getRollbackPhases(context, "ACTIVE_LINA_ONLY_FILE_ROLLBACK");
    }
}
