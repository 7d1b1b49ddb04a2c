/*
 * Reuses StandbyFinalize with all its behavior except rollback selection.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SlaveFinalize extends StandbyFinalize {

    private static Logger logger = Logger.getLogger(SlaveFinalize.class);

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // Null means this phase supplies no rollback phase map.
        return null;
    }
};
