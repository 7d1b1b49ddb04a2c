/*
 * Runs the LINA file copy on a standby node, extending LinaFileCopy with standby event handling
 * and rollback selection. canPhaseProcessEvent admits only rollback requests and
 * End-Config-Sequence. handleFtdEvent records the rollback, or aborts the policy deploy and clears
 * isLinaFileCopySuccess. getRollbackPhases chooses among three rollback sets by deployment type
 * and platform.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.Util;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * Class that performs Lina File Copy on standby
 *
 */

public class StandbyLinaFileCopy extends LinaFileCopy {
	
	private static Logger logger = Logger.getLogger(StandbyLinaFileCopy.class);
	
	@Override
	public boolean canPhaseProcessEvent(MessageType msg) {
		
		boolean retVal = false;
		switch(msg.getName()){
	    
		case "Cluster-App-Conf-Rollback-Request":
			retVal = true;
			break;
			 
		case "End-Config-Sequence":
		    retVal =  true;
		    break; 
	
		default:
			break;
		}
		return retVal;
	}
	
	@Override
    public void handleFtdEvent(MessageType msg) {

		// The result is only logged; the two name checks below run whatever it returns. Message
		// names are matched ignoring case.
		boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.LINAFILECOPY.toString(), msg);
        logger.info("isIgnorableEvent :::: " + isIgnorableEvent);
        
		if(msg.getName().equalsIgnoreCase("Cluster-App-Conf-Rollback-Request"))
	    {
			DeploymentHelper.updateRollbackParamsWithMessage(deploymentContext ,msg.getName());
	    }
		
		if(msg.getName().equalsIgnoreCase("End-Config-Sequence"))
		{
		    DeploymentHelper.abortPolicyDeployOnEndConfigSequence(deploymentContext);
		    isLinaFileCopySuccess = false;
		}
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) 
    {
    	// App sync deployments send the apply response through the node join failure handler and
    	// return STANDBY_CLEAN without reaching the checks below.
    	if(context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
            DeploymentHelper.handleNJFailuresOnStandbyAndSendClusterAppConfApplyResp(context);
            return DeploymentHelper.getRollbackPhases(context, "STANDBY_CLEAN");
        }
    	
    	// On an HA failure on this node the apply response is sent here, and the rollback set is
    	// still chosen below.
    	if(DeploymentHelper.isFailureOfHAInCurrentNode(context))
    	{
    		DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Apply-Response");
    		MessageHelper.sendClusterAppConfApplyResponse(context);
    	}
    	
    	// Util.isKP() selects the SSP-plus-LINA rollback set; otherwise the HA standby LINA copy
    	// set is used.
    	if (Util.isKP()) {
    		return DeploymentHelper.getRollbackPhases(context, "STANDBY_SSP_PLUS_LINA_FILE_COPY_ROLLBACK");
    	}
        return DeploymentHelper.getRollbackPhases(context, "HA_STANDBY_LINA_FILE_COPY_ROLLBACK");
    }
}
