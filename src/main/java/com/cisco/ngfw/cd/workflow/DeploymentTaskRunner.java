/*
 * Runs the phases of one deployment in list order as a Callable, and all phases share a single
 * DeploymentContext. Each phase gets preProcess, execute and postProcess. Failed phases are
 * collected by class name. The loop stops early when the workflow marks a failed phase
 * stop-on-error, or when a rollback deployment reports isLinaEventFailure. Afterwards the context
 * gets a terminal SUCCESS or FAILURE status and is saved. For manual rollbacks, per-phase
 * in-progress messages are sent and the final status is written to telemetry.
 */
package com.cisco.ngfw.cd.workflow;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.PostDeployUtils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class DeploymentTaskRunner implements Callable<DeploymentContext> {
    
    private static Logger logger = Logger.getLogger(DeploymentTaskRunner.class);
    /**
     * Workflow name used to look up each phase's stop-on-error setting through the registry's
     * workflow helper.
     */
    private String deployWorkflow;
    
    List<Phase> phases = null;
    StartDeployment message = null;
    DeploymentContext context = null;
    
    public DeploymentTaskRunner(String deployWorkflow, List<Phase> deployPhases, DeploymentContext context){
        logger.info("DeploymentExecutor started");
        this.deployWorkflow = deployWorkflow;
        phases = deployPhases;
        this.context = context;
    }
    
    @Override
	public DeploymentContext call() {
		Phase phase[] = null;
		// Comma-separated class names of the failed phases. It stays null while every phase
		// passes, and that decides whether FAILED_PHASE is set and whether the marker file is
		// deleted.
		String failedPhases = null;

		try {
                logger.info("DeploymentHistory :DeploymentExecutor Running the Deployment Task with TransactionId : "
                        + this.context.getTransactionId());
                // Declared outside the loop, so after the loop it holds the result of the last
                // phase run, which is the fallback when the status is forced. With an empty phase
                // list it stays false.
                boolean isPhaseSuccess = false;

                for (Phase currentPhase : phases) {

                    logger.info("Entering phase " + currentPhase.getClass().getName() + ", transactionId: " + context.getTransactionId());
                    try {
                        currentPhase.preProcess(context);
                        isPhaseSuccess = currentPhase.execute();
                    } catch (Exception exp) {
                        logger.error("Phase Execution Failed:" + getClass().getSimpleName(), exp);
                        isPhaseSuccess = false;
                    } finally {
                        // Runs even when preProcess or execute throws. An exception from
                        // postProcess itself reaches the outer catch, which ends the run without
                        // saving the context.
                        currentPhase.postProcess();
                    }
                    String phaseStatus = (isPhaseSuccess) ? "success" : "failure";
                    logger.info("Exiting phase " + currentPhase.getClass().getName() + ", transactionId: "
                            + context.getTransactionId() + " with status = " + phaseStatus);

                    boolean isStopOnError =
                            RegistryUtil.getInstance().getWorkflowHelper()
                                    .isStopOnError(deployWorkflow, currentPhase.getClass().getName());
                    logger.info("For phase " + currentPhase.getClass().getName() + ", stopOnError is " + isStopOnError);

                    // A phase counts as failed when it returns false or when the context already
                    // reads FAILURE. For example, if phase A sets FAILURE but returns true and
                    // nothing stops the loop, phases A, B and C all land in failedPhases, even
                    // though each one sends "success".
                    if (isPhaseSuccess == false
                            || this.context.getDeploymentStatus().equalsIgnoreCase(
                                    DeploymentStatus.Status.FAILURE.toString())) {
                        if (failedPhases == null) {
                            failedPhases = currentPhase.getClass().getName();
                        } else {
                            failedPhases += "," + currentPhase.getClass().getName();
                        }
                        // On a stop the status is sent here before the break, because the send at
                        // the end of the loop is then skipped.
                        if (isStopOnError
                                || (context.getDeploymentType() == EnumeratedDeploymentTypes.ROLLBACK_DEPLOYMENT && context
                                        .isLinaEventFailure())) {
                            sendDeploymentStatusForEveryPhase(phaseStatus);
                            break;
                        }
                    }

                    sendDeploymentStatusForEveryPhase(phaseStatus);
                }

                if (failedPhases != null) {
                    this.context.put("FAILED_PHASE", failedPhases);
                    this.context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
                }

                // fix the DeploymentContext Status field
                fixTerminalStatusInContext(this.context, isPhaseSuccess);

                DeploymentHelper.saveDeploymentContext(context);

                logger.info("DeploymentHistory :DeploymentExecutor Completed the Deployment Task with TransactionId :"
                        + context.getTransactionId() + " and status : " + this.context.getDeploymentStatus());

                // The marker file is deleted only when no phase failed; after any failure it is
                // left in place.
                if (failedPhases == null) {
                    // delete No_manual_rollback_creation_bundle if failure didn't happen
                    if(Files.exists(Paths.get(Constants.NO_MANUAL_ROLLBACK_BUNDLE_CREATION_FILE)))
                        Files.delete(Paths.get(Constants.NO_MANUAL_ROLLBACK_BUNDLE_CREATION_FILE));
                    
                    logger.info("Finished deployment with TransactionId = " + context.getTransactionId());
                }
                
                if(context.getDeploymentType() == EnumeratedDeploymentTypes.MANUAL_ROLLBACK){
                    PostDeployUtils.updateTelemetryFile(
                        context.getTransactionId(),
                        PostDeployUtils.telemetryType.MANUAL_ROLLBACK_STATUS,
                        context.getDeploymentStatus());
                }
          
            
		} catch(Throwable ex){
			// Any Throwable, including one from saving the context or deleting the file, is
			// logged, and the context is still returned in whatever state it had reached.
			logger.error("DeploymentExecutor terminated due to error :"+ex.getMessage(),ex);
		}
		return this.context;
	}

    /**
     * Does nothing unless the deployment is a MANUAL_ROLLBACK. When it sends, status is always
     * INPROGRESS with the phase result as phaseStatus, even after the last phase.
     */
    private void sendDeploymentStatusForEveryPhase(String phaseStatus) {

        if (context.getDeploymentType() == EnumeratedDeploymentTypes.MANUAL_ROLLBACK) {
            DeploymentStatus deploymentStatus = context.getDeploymentStatusMsg();
            deploymentStatus.setTimestamp((new Date().getTime()));
            deploymentStatus.setPhaseStatus(phaseStatus);
            deploymentStatus.setStatus(DeploymentStatus.Status.INPROGRESS);
            DeploymentHelper.getMsgRouter().getCcmCommunicator()
                    .sendDeploymentStatus(deploymentStatus, context);
        }
    }

    private void fixTerminalStatusInContext(DeploymentContext context, boolean lastPhaseStatus) {
        String deploymentStatus = context.getDeploymentStatus();
        // Acts only when the status is neither SUCCESS nor FAILURE. That can happen only when no
        // phase failed, because a failure already set FAILURE. For example, INPROGRESS after a
        // successful last phase becomes SUCCESS, and an empty phase list gives FAILURE.
        if (!DeploymentStatus.Status.SUCCESS.toString().equals(deploymentStatus)
                && !DeploymentStatus.Status.FAILURE.toString().equals(deploymentStatus)) {
            // Corner case handling
            logger.error("Deployment status is not updated as SUCCESS/FAILURE , Current Status:" + deploymentStatus);
            DeploymentStatus.Status newDeployStatus = DeploymentStatus.Status.FAILURE;
            if (lastPhaseStatus) {
                newDeployStatus = DeploymentStatus.Status.SUCCESS;
            }
            logger.error("Force updating context to Status:" + newDeployStatus.toString());
            context.setDeploymentStatus(newDeployStatus.toString());
        }
    }
}
