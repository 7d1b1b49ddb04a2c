/*
 * Keeps WaitForLinaApply's behavior but always selects the default slave rollback list after a
 * standby failure handler runs.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SlaveWaitForLinaApply extends WaitForLinaApply {
    
    private static Logger logger = Logger.getLogger(SlaveWaitForLinaApply.class);

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // Runs every time rollback phases are requested, before the list is chosen, so calling
        // this getter has that side effect.
        DeploymentHelper.handleNJFailuresOnStandbyAndSendEndConfigSeq(context);
        return DeploymentHelper.getRollbackPhases(context,"DEFAULT_SLAVE_ROLLBACK");
    }
};
