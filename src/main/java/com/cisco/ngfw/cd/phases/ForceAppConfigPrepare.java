/*
 * Forced variant of the app config prepare phase that rejects and ignores every event and rolls
 * back with the DEFAULT_ROLLBACK phase set.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ForceAppConfigPrepare extends AppConfigPrepare {

    private static Logger logger = Logger.getLogger(ForceAppConfigPrepare.class);

    @Override
    public boolean canPhaseProcessEvent(MessageType msg) {
        logger.info("Ignoring to process event "+ msg.getName());
        return false;
    }

    @Override
    public void handleFtdEvent(MessageType msg) {
        //do nothing
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // Rollback parameters are updated in the context before the phase list is looked up.
        DeploymentHelper.updateRollbackParams(context);
        return DeploymentHelper.getRollbackPhases(context, "DEFAULT_ROLLBACK");
    }
}
