/*
 * Applies SSP config on a standby node through the inherited sspApply. It admits SSP deploy
 * responses and SSP rollback requests, but only the rollback request changes state, by recording
 * rollback parameters. A deploy response reaching handleFtdEvent is logged and ignored. On failure
 * it sends a failed deploy response when the HA failure is on this node, then rolls back through
 * STANDBY_SSP_ROLLBACK.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * Class that performs StandbySspApply
 *
 */
public class StandbySspApply extends SspApply{

    private static Logger logger = Logger.getLogger(StandbySspApply.class);
    
    @Override
    public boolean phaseExecute() {
        return sspApply(getDeploymentContext());
    }

    @Override
    public boolean canPhaseProcessEvent(MessageType message) {
        boolean retVal = false;
        switch (message.getName()) {
            case "Cluster-Ssp-Deploy-Response":
            case "Cluster-Ssp-Rollback-Request":
                retVal = true;
                break;

            default:
                retVal = false;
                break;
        }
        return retVal;
    }
    
    @Override
    public void handleFtdEvent(MessageType msg) {
        // Events the helper marks irrelevant to the current phase are logged and dropped before
        // the switch.
        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(this.getCurrentPhaseName(), msg);
        
        if (isIgnorableEvent) {
            logger.info(String.format("Ignoring %s in %s", msg.getName(), this.getCurrentPhaseName()));
            return;
        }
        
        logger.debug("Received " + msg.getName() + " in Phase:" + this.getCurrentPhaseName());

        switch (msg.getName()) {
        case "Cluster-Ssp-Rollback-Request":
            DeploymentHelper.updateRollbackParamsWithMessage(deploymentContext, "Cluster-Ssp-Rollback-Request");
            break;

        default:
            logger.debug("Ignoring " + msg.getName() + " in Phase:" + this.getCurrentPhaseName());
            break;
        }

    }
    
    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {        
        
        // The failure response goes out only for an HA failure on this node; the rollback set is
        // the same either way.
        if(DeploymentHelper.isFailureOfHAInCurrentNode(context))
        {
            DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-Ssp-Deploy-Response"); 
            MessageHelper.sendClusterSspDeployResponseForFailure(context);            
        }        
        
        return DeploymentHelper.getRollbackPhases(context, "STANDBY_SSP_ROLLBACK");
    }
}
