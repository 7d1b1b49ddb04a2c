/*
 * Forced variant of the LINA file copy phase that only logs and ignores an HA deployment abort and
 * rolls back with the LINA_FILE_COPY_ROLLBACK phase set.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ForceLinaFileCopy extends LinaFileCopy {

    private static Logger logger = Logger.getLogger(ForceLinaFileCopy.class);

    @Override
    public void handleAbortHaDeployment(MessageType msg) 
    {
        logger.error("AbortHaDeployment received in ForceLinaFileCopy. Ignoring");
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // Rollback parameters are updated in the context before the phase list is fetched.
        DeploymentHelper.updateRollbackParams(context);
        return DeploymentHelper.getRollbackPhases(context, "LINA_FILE_COPY_ROLLBACK");
    }

    
}
