/*
 * Keeps ActiveClean's behaviour except that getRollbackPhases returns null, so no rollback phase
 * map is supplied when this phase fails.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MasterClean extends ActiveClean {

    private static Logger logger = Logger.getLogger(MasterClean.class);

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context)
    {
        return null;
    }



}
