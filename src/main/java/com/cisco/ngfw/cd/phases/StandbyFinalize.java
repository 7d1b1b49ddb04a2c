/*
 * Finalizes an app config deployment on a standby node. It first reports the apply status to the
 * cluster and stops with false if that send fails. It then sends a SUCCESS deployment status, runs
 * the finalize command, does the post-finalize HA work and sends a finalize response to the
 * active. executeFinalize always returns true, so a failed finalize command is handled by
 * handleFinalizeFailure but never fails the phase or the response.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.messages.DeploymentStatus;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class StandbyFinalize extends Finalize {

	private static Logger logger =  Logger.getLogger(StandbyFinalize.class);
	
	@Override
	public boolean phaseExecute() {
	    DeploymentContext context= getDeploymentContext();
	    context.put("PHASE", " FINALIZE ");

        // A failed status send returns false before any finalize work is done, leaving recovery to
        // getRollbackPhases.
        boolean sendStatus = DeploymentHelper.clusterAppConfApplyStatusSend(context);
        if(!sendStatus) {
            return false;
        }
        
        preFinalizeOnStandby();

	    boolean finalizeResult = executeFinalize(context);

	    postFinalizeOnStandby(context.getDeploymentMode(), false);
        sendFinalizeResponse(context, finalizeResult);
        
        return finalizeResult;
	}

	private void preFinalizeOnStandby() {
        // Finish Deployment Status in CCM
        if(deploymentContext.getDeploymentType() != EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
            DeploymentStatus.Status status = DeploymentStatus.Status.SUCCESS;
            DeploymentHelper.createAndSendDeploymentStatusUpdate(status, getDeploymentContext());
        }
    }

    private void sendFinalizeResponse(DeploymentContext context, boolean finalizeResult) {
        // Status 1 means success and 2 failure; because executeFinalize always returns true, this
        // phase always sends 1.
        context.put("DC_CLUSTERING_MESSAGE_STATUS", finalizeResult ? 1 : 2);
        context.put("DC_CLUSTERING_MESSAGE_TYPE", "Cluster-App-Conf-Finalize-Response");
        DeploymentHelper.clusterGenericResponseSend(context);
    }

    private boolean executeFinalize(DeploymentContext context) {
        logger.info("Executing Finalize on Standby..");
        cmdResult = finalizeAppConfig(context);
        // cmdResult and SUCCESS are inherited; the command's exit value picks between the success
        // and failure handlers.
        if(SUCCESS == cmdResult.exitValue) {
            handleFinalizeSuccess();
        } else {
           // Do not fail deployment when finalize is failed 
           handleFinalizeFailure();
        }
        return true; //Do not rollback this phase.
    }

    @Override
    protected void handleFinalizeSuccess() {
        deploymentContext.getDeploymentStatusMsg();
        logger.info("Finalize is successful...");
        deploymentContext.setDeploymentStatus(DeploymentStatus.Status.SUCCESS.toString());
        logger.debug(" Switch/Finalize in Standby/Slave Node's App Config - Success; switching Standby Node's App config to the new config ="+ deploymentContext.getTransactionId());
        updateDeploymentStatusMsg("App/Sensor config Switch Successful in Standby/Slave Node;");
    }
    
    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
    	// Rollback parameters are updated on every path. App sync deployments roll back through
    	// the node join set; all others roll back through STANDBY_CLEAN.
    	DeploymentHelper.updateRollbackParams(context);
    	if(context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
            return DeploymentHelper.getRollbackPhases(context, "STANDBY_NODE_JOIN_ROLLBACK");
        }
        return DeploymentHelper.getRollbackPhases(context, "STANDBY_CLEAN");
    }
}
