/*
 * Reuses the standby LINA file copy phase, including its event handling. It always rolls back
 * through the LINA-only file rollback set, with no app sync or platform branch. An HA failure on
 * this node first sends the apply response.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * Class that performs Lina File Copy on standby
 *
 */

public class StandbyLinaFileCopyLinaOnly extends StandbyLinaFileCopy{
	
	private static Logger logger = Logger.getLogger(StandbyLinaFileCopyLinaOnly.class);
	
    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) 
    {
    	if(DeploymentHelper.isFailureOfHAInCurrentNode(context))
    	{
    		DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Apply-Response");
    		MessageHelper.sendClusterAppConfApplyResponse(context);
    	}
    	
        return DeploymentHelper.getRollbackPhases(context, "STANDBY_LINA_ONLY_FILE_ROLLBACK");
    }
}
