/*
 * On failure of the app config prepare phase, the Cluster-App-Conf-Rollback-Request message is
 * stored in the rollback parameters and the request is sent through MessageHelper, both before the
 * MASTER_APP_FAILURE_MASTER_ROLLBACK phase set is returned, so each call sends the request again.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MasterAppConfigPrepare extends AppConfigPrepare {

    private static Logger logger = Logger.getLogger(MasterAppConfigPrepare.class);

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Rollback-Request");
        MessageHelper.sendClusterAppConfRollbackRequest(context);
        return DeploymentHelper.getRollbackPhases(context, "MASTER_APP_FAILURE_MASTER_ROLLBACK");
    }
}
