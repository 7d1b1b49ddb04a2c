/*
 * Keeps all SlaveLinaFileCopy event handling and waiting, changing only which rollback list a
 * rollback request selects.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SlaveLinaFileCopyLinaOnly extends SlaveLinaFileCopy {

    private static Logger logger = Logger.getLogger(SlaveLinaFileCopyLinaOnly.class);

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        
        // Example: ROLLBACK_MESSAGE "Cluster-App-Conf-Rollback-Request" gives
        // SLAVE_LINA_ONLY_ROLLBACK instead of the parent's list; any other value gives
        // DEFAULT_SLAVE_ROLLBACK.
        if("Cluster-App-Conf-Rollback-Request".equals(context.get("ROLLBACK_MESSAGE"))){
            return DeploymentHelper.getRollbackPhases(context,"SLAVE_LINA_ONLY_ROLLBACK");
        }else{
            return DeploymentHelper.getRollbackPhases(context,"DEFAULT_SLAVE_ROLLBACK");
        }
    }
};
