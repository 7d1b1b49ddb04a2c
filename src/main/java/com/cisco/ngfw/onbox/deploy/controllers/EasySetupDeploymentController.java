/*
 * Runs a full, non-delta, Lina-only deployment for easy setup. init builds a fresh context and
 * marks the stored deployment status QUEUED, and execute then runs a fixed task sequence over that
 * shared context. cleanup always clears the easy-setup flag in the deployment info and deletes the
 * marker file, and on failure it also fails the status and aborts objects pending deployment.
 * resume never retries after a restart; it goes straight into that failure cleanup.
 */
package com.cisco.ngfw.onbox.deploy.controllers;

import com.cisco.ngfw.onbox.deploy.DeploymentWork;
import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.deploy.tasks.ChangeStateToDeployingTask;
import com.cisco.ngfw.onbox.deploy.tasks.ConfigDispatcherDeploymentTask;
import com.cisco.ngfw.onbox.deploy.tasks.ExportMultiDeviceDeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.LinaCliExportTask;
import com.cisco.ngfw.onbox.deploy.tasks.LinaFileExportTask;
import com.cisco.ngfw.onbox.deploy.tasks.LinaOnlyExportTask;
import com.cisco.ngfw.onbox.deploy.tasks.NextDeploymentConfigurator;
import com.cisco.ngfw.onbox.deploy.tasks.PendingChangesTask;
import com.cisco.ngfw.onbox.deploy.tasks.PushLinaToDbTask;
import com.cisco.ngfw.onbox.deploy.tasks.RevertStateForEasySetupTask;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentStatus.DeploymentState;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * This class uses the properties to jumpstart the LINA easy
 * setup.
 */
@Component
public class EasySetupDeploymentController extends FTDDeploymentController {

    private static Logger logger = LoggerFactory.getLogger(EasySetupDeploymentController.class);

    @Value("${easySetup.deployment.timeout}")
    private long easySetupDeployTimeout;

    @Value("${easySetup.deployment.file}")
    protected String easySetupDeployFile;

    @Autowired
    private NextDeploymentConfigurator deploymentConfigurator;

    public void init(DeploymentWork work) throws DeploymentException {
        logger.info("Initializing EasySetupDeploymentController");
        final FTDDeploymentContext deploymentContext = new FTDDeploymentContext();
        // Storing the context in the inherited field is what lets execute and cleanup see the
        // flags and status set here.
        context = deploymentContext;
        deploymentContext.setDeployToSnort(false);
        deploymentContext.setDeployToLina(true);
        deploymentContext.setDeltaDeployment(false);
        deploymentContext.setDeploymentId(work.getDeploymentId());

        // The status is moved to QUEUED and persisted before it is attached to the context, so the
        // stored record shows the queued state as soon as init finishes.
        final DeploymentStatus deploymentStatus = deploymentUtils.getDeploymentStatus(work.getDeploymentStatusUuid());

        deploymentStatus.setState(DeploymentState.QUEUED);
        deploymentRepository.updateDeploymentStatus(deploymentStatus);
        deploymentContext.setDeploymentStatus(deploymentStatus);
        deploymentContext.setLinaOnlyDeployment(true);
    }

    @Override
    public void execute() throws DeploymentException {
        // Order matters: pending changes are gathered and the state switched to deploying before
        // any export. The CLI and file exports are the only tasks submitted together, and
        // PushLinaToDbTask comes after both. RevertStateForEasySetupTask is last in the sequence.
        doSerially(context, PendingChangesTask.class);
        doSerially(context, ChangeStateToDeployingTask.class);
        doSerially(context, LinaOnlyExportTask.class);
        doInParallel(context, LinaCliExportTask.class, LinaFileExportTask.class);
        doSerially(context, PushLinaToDbTask.class);
        doSerially(context, ExportMultiDeviceDeployTask.class);
        doSerially(context, ConfigDispatcherDeploymentTask.class);
        doSerially(context, RevertStateForEasySetupTask.class);
    }

    @Override
    public void cleanup(boolean isSuccess, Throwable ex) {
        logger.info("Performing clean up of deployment");
        // Cached deployment data and the next-deployment policy configuration are reset on every
        // outcome, before the status is touched.
        ngfwCache.removeKey("deployment-data");

        deploymentConfigurator.resetPolicyConfiguration();

        DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
        if (!isSuccess) {
            DeploymentStatus status = context.getDeploymentStatus();
            // A timeout or an earlier failure keeps its state, and any other state becomes
            // DEPLOY_FAILED before the exception messages are applied.
            if (!DeploymentState.DEPLOY_FAILED.equals(status.getState()) && !DeploymentState.DEPLOY_TIMEOUT.equals(status.getState())) {
                status.setState(DeploymentState.DEPLOY_FAILED);
            }
            status = updateDeploymentStatusWithExceptionMessage(status, ex);
            context.setDeploymentStatus(status);
            deploymentRepository.markObjectsForDeploymentAborted();
        }
        // The easy-setup flag is cleared and saved on success and failure alike, and the marker
        // file is removed after that.
        deploymentInfo.setIsEasySetupDeployment(Boolean.FALSE);
        deploymentRepository.updateDeploymentInfo(deploymentInfo);
        removeEasySetupMarkerFile();

        return;
    }

    @Override
    public DeploymentState resume(DeploymentWork work) throws InterruptedException {
        logger.info("Deployment[" + work.getDeploymentType().getValue() + "] - Marking recovery deployment as failed.");

        // No recovery is attempted: cleanup takes the failure path with no exception, and
        // DEPLOY_FAILED is returned as a constant.
        cleanup(false, null);
        return DeploymentState.DEPLOY_FAILED;
    }

    private void removeEasySetupMarkerFile() {
        // Exceptions are logged and swallowed here, so a problem with the marker file does not
        // propagate out of cleanup.
        try {
            File deployFile = new File(Utils.relocateFile(easySetupDeployFile));
            if (deployFile.exists()) {
                deployFile.delete();
                logger.info("Deleted Easy-Setup marker file:" + easySetupDeployFile);
            }
        } catch (Exception e) {
            logger.error("unable to delete Easy-Setup marker file, {}", e.getMessage());
            // Restores the thread's interrupt flag when the caught exception was an interruption,
            // because catching it clears that signal.
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
        }
    }
}
