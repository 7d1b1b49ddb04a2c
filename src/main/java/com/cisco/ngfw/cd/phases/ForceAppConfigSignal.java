/*
 * Forced variant of the app config signal phase: every event is rejected and ignored, and rollback
 * uses the APPCONFIG_SIGNAL_ROLLBACK phase set.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ForceAppConfigSignal extends AppConfigSignal {
    
    private static Logger logger = Logger.getLogger(ForceAppConfigSignal.class);
   
    @Override
    public boolean canPhaseProcessEvent(MessageType msg)
    {
        logger.info("Ignoring to procees event "+ msg.getName());
        return false;
    }

    @Override
    public void handleFtdEvent(MessageType msg)
    {
        //Ignoring event
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // Updates rollback parameters in the context first, then looks up the phases by that key.
        DeploymentHelper.updateRollbackParams(context);
        return DeploymentHelper.getRollbackPhases(context, "APPCONFIG_SIGNAL_ROLLBACK");
    }

}
