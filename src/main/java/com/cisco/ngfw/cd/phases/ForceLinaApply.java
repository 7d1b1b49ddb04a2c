package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Forced variant of the LINA apply phase that also updates the HA state file on break.
 */
public class ForceLinaApply extends LinaApply
{
    private final static Logger logger = Logger.getLogger(ForceLinaApply.class);

    /**
     * Runs the regular LINA apply, then updates the HA state file; the phase fails
     * if that update fails.
     */
    @Override
    public boolean phaseExecute()
    {
        // The HA state file is updated even when the LINA apply failed.
        boolean phaseStatus = super.phaseExecute();
        
        // A failed state file update makes the phase fail with a FAILURE status, overriding a
        // successful apply.
        if(!DeploymentHelper.updateHaStateFileOnBreak(deploymentContext))
        {
            deploymentContext.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
            return false;
        }
        else
            return phaseStatus;
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // Updates the rollback parameters but returns null, so this phase provides no rollback
        // phases.
        DeploymentHelper.updateRollbackParams(context);
        return null;
    }

    /**
     * Every event is refused while this phase runs.
     */
    @Override
    public boolean canPhaseProcessEvent(MessageType message) {
        //ignoring any events received for this phase
        return false;
    }
}
