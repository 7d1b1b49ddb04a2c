/*
 * Runs a rollback workflow's phases in order on one shared DeploymentContext and saves the context
 * at the end. Before the phases run, an HA active node in an app sync process sends one
 * app-sync-done message with failure. A context marker makes sure this message goes out only once
 * per context. A phase that returns false ends the loop only when the workflow marks it
 * stop-on-error; a phase that throws is logged and the next phase runs.
 */
package com.cisco.ngfw.cd.workflow;

import com.cisco.ngfw.cd.Exceptions.TaskException;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class RollbackTaskRunner implements Callable<DeploymentContext> {

    private static Logger logger = Logger.getLogger(RollbackTaskRunner.class);
    private String workFlowName = null;
    private List<Phase> phaseList = null;
    private DeploymentContext deploymentContext = null;

    public RollbackTaskRunner(String workFlowName , List<Phase> phaseList , DeploymentContext deploymentContext) {
        this.workFlowName = workFlowName;
        this.phaseList = phaseList;
        this.deploymentContext = deploymentContext;
    }

    @Override
    public DeploymentContext call() throws Exception {
        // A null context, or a null or empty phase list, throws TaskException, so nothing is sent
        // or saved.
        if (null != phaseList && !phaseList.isEmpty() && null != deploymentContext) {

            if (EnumeratedDeploymentModes.HA_ACTIVE == deploymentContext.getDeploymentMode()  && 
                    EnumeratedDeploymentTypes.APP_SYNC_PROCESS == deploymentContext.getDeploymentType() && 
                    null == deploymentContext.get("CLUSTER_APP_SYNC_DONE_SENT") ) {
                logger.info("Sending Cluster-App-Sync-Done..");
                // Requires a FAILURE_REASON entry in the context, since its value is converted
                // with toString before sending.
                DeploymentHelper.sendAppSyncDoneWithFailure(deploymentContext, deploymentContext.get("FAILURE_REASON").toString());
                // Set after sending, so a later run on the same context takes the skip branch.
                deploymentContext.put("CLUSTER_APP_SYNC_DONE_SENT", "CLUSTER_APP_SYNC_DONE_SENT");
            } else {
                logger.info("Skipping sending Cluster-App-Sync-Done as its not a HA_ACTIVE node or deployment type is not APP_SYNC_PROCESS or Cluster-App-Sync-Done is already sent..");
            }

            logger.info("Rollback workflow triggered : " + workFlowName);
            for (Phase phase : phaseList) {
                boolean isPhaseSuccess = false;
                try {
                    logger.info("Entering phase " + phase.getClass().getName() + ", for rollback");
                    phase.preProcess(deploymentContext);
                    isPhaseSuccess = phase.execute();
                    if (isPhaseSuccess == false
                            && RegistryUtil.getInstance().getWorkflowHelper()
                                    .isStopOnError(workFlowName, phase.getClass().getName()))
                        break;

                } catch (Throwable e) {
                    logger.error("Error while executing phase : " + phase.getClass().getName(), e);
                } finally {
                    // Also runs when the loop breaks, because finally executes before control
                    // leaves the loop.
                    phase.postProcess();
                }
                logger.info("Exiting phase " + phase.getClass().getName() + ", for rollback");
            }
        } else {
            throw new TaskException("Context and phase cannot be null");
        }

        DeploymentHelper.saveDeploymentContext(deploymentContext);
        logger.info("Finished rollback with TransactionId = " + deploymentContext.getTransactionId());
        return deploymentContext;
    }
}
