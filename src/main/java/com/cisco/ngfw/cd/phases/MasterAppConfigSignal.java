/*
 * On failure of the app config signal phase, the Cluster-App-Conf-Rollback-Request message is
 * written to the rollback parameters and sent through MessageHelper on every call, then the
 * MASTER_SIGNAL_ROLLBACK phase set is returned.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MasterAppConfigSignal extends AppConfigSignal {

    private static Logger logger = Logger.getLogger(MasterAppConfigSignal.class);

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Rollback-Request");
        MessageHelper.sendClusterAppConfRollbackRequest(context);
        return DeploymentHelper.getRollbackPhases(context, "MASTER_SIGNAL_ROLLBACK");
    }
}
