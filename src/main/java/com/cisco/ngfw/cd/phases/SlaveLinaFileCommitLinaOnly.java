/*
 * Reuses StandbyLinaFileCommitLinaOnly with all its behavior except rollback selection.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SlaveLinaFileCommitLinaOnly extends StandbyLinaFileCommitLinaOnly {

    private static Logger logger = Logger.getLogger(SlaveLinaFileCommitLinaOnly.class);

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // Null here means this phase supplies no rollback phase map.
        return null;
    }
};
