/*
 * Breaks an HA pair through a delta, Lina-only deployment limited to the HA object types. init
 * validates the request, snapshots the current HA status and creates the deploying state tables,
 * and execute runs a fixed serial task chain over the shared context. cleanup refreshes checksums
 * on every outcome; it then either fails the status and aborts pending objects, or marks it
 * DEPLOYED and drops the state tables. After a restart, resume waits for the config dispatcher and
 * decides the outcome from the Lina node states and whether the stored HA configuration still has
 * a node role.
 */
package com.cisco.ngfw.onbox.deploy.controllers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.handlers.DeploymentStateTableHandler;
import com.cisco.ngfw.onbox.backend.validators.deploy.HABreakDeploymentValidator;
import com.cisco.ngfw.onbox.deploy.DeploymentWork;
import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.deploy.tasks.ConfigDispatcherDeploymentTask;
import com.cisco.ngfw.onbox.deploy.tasks.CreateDeploymentArchiveTask;
import com.cisco.ngfw.onbox.deploy.tasks.DecideSpecificBreakBehaviorTask;
import com.cisco.ngfw.onbox.deploy.tasks.DeployEntriesForHABreakTask;
import com.cisco.ngfw.onbox.deploy.tasks.ExportApplyerVersionInfoDeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.ExportDeploymentMetadataDeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.ExportMultiDeviceDeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.ExportStandbyInterfacesTask;
import com.cisco.ngfw.onbox.deploy.tasks.HALinaCliExportTask;
import com.cisco.ngfw.onbox.deploy.tasks.PendingChangesTask;
import com.cisco.ngfw.onbox.deploy.tasks.PushLinaToDbTask;
import com.cisco.ngfw.onbox.deploy.tasks.RequiredPackagesExportTask;
import com.cisco.ngfw.onbox.deploy.tasks.SaveChecksumsBeforeHADeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.StageDirectoryHATask;
import com.cisco.ngfw.onbox.deploy.tasks.SuccessfulHABreakCleanupTask;
import com.cisco.ngfw.onbox.deploy.tasks.UpdateChecksumsAfterHADeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.UpdateDeploymentStatusToDeployingTask;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.BreakHAStatus;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentStatus.DeploymentState;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.ha.HANodeState;

import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Deployment controller that breaks an HA pair.
 */
@Component
public class HABreakDeploymentController extends FTDDeploymentController {
    private static Logger logger = LoggerFactory.getLogger(HABreakDeploymentController.class);

    @Autowired
    HAStatusRepository haStatusRepository;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    HABreakDeploymentValidator deploymentValidator;

    /**
     * Optional handler list. init asks each handler to create deploying state tables, and only the
     * success branch of cleanup removes them.
     */
    @Autowired(required = false)
    private List<DeploymentStateTableHandler> deploymentHandlers;

    // Prepares the deployment context for the HA break and validates the requested deployment.
    public void init(DeploymentWork work) throws DeploymentException {
        final FTDDeploymentContext deploymentContext = initContextFromWork(work);
        context = deploymentContext;
        deploymentContext.setDeployToSnort(false);
        deploymentContext.setDeployToLina(true);
        deploymentContext.setDeltaDeployment(true);
        deploymentContext.setSkipDeployedConfigChecksum(true);
        deploymentContext.setDeployFrameworkVersion(deploymentUtils.getDeployFrameworkVersion());
        // The object types are copied into a new set from HAJoinDeploymentController's list, so
        // join and break deploy the same HA types and later changes to this set leave the shared
        // list untouched.
        deploymentContext.setObjectTypesToIncludeInDeploy(new HashSet<>(HAJoinDeploymentController.haObjectTypesToDeploy));
        deploymentContext.setObjectTypesToExcludeFromDeploy(null);
        deploymentContext.setSkipHaObjectsOnStateChange(false);

        // Only a forced deployment clears the Lina checksum after deploying.
        if (work.getForceDeployment()) {
            deploymentContext.setClearLinaChecksumAfterDeploy(true);
            deploymentContext.setForcedDeployment(true);
        } else {
            deploymentContext.setClearLinaChecksumAfterDeploy(false);
            deploymentContext.setForcedDeployment(false);
        }

        // Start of the deployment
        context.getDeploymentStatus().setState(DeploymentState.QUEUED);
        // QUEUED is persisted before validation, so a rejected request already has a stored QUEUED
        // status when the exception below is thrown.
        deploymentRepository.updateDeploymentStatus(context.getDeploymentStatus());

        final List<MessageData> violations = deploymentValidator.validateDeployment(work, param);
        if (!violations.isEmpty()) {
            logger.error("Deployment could not successfully initialize due to validation failures.");
            // All violations travel in one exception, so the caller sees every failed check, not
            // just the first.
            throw new DeploymentException(violations);
        }

        // Set last HA Status of configuration.
        deploymentContext.setLastHAStatus(haStatusRepository.getEntity("default", param));
        deploymentContext.setAddFdmFiles(false);
        deploymentContext.setPackDiskFiles(false);

        deploymentContext.setSkipHaObjectsOnStateChange(false);
        deploymentHandlers.forEach(handler -> {
            handler.createDeployingStateTables();
        });
    }

    /**
     * Prepare Deployment Context from Deployment Work
     */
    private FTDDeploymentContext initContextFromWork(DeploymentWork work) {
        final FTDDeploymentContext deploymentContext = new FTDDeploymentContext();
        deploymentContext.setDeploymentId(work.getDeploymentId());
        final DeploymentStatus deploymentStatus = deploymentUtils
            .getDeploymentStatus(work.getDeploymentStatusUuid());
        // The double cast compiles for any status type, but at runtime the status must really be a
        // BreakHAStatus or a ClassCastException is thrown. Here it is used only to log the chosen
        // interface option.
        final BreakHAStatus breakHAStatus = (BreakHAStatus) (Object) deploymentStatus;
        logger.info("HA Break configuration provided by user is : " + breakHAStatus.getInterfaceOption());
        deploymentContext.setDeploymentStatus(deploymentStatus);
        return deploymentContext;
    }

    @Override
    public void execute() throws DeploymentException {
        try {
            // Steps run strictly one after another. Checksums are saved and the break behavior
            // decided before staging and exports, and PushLinaToDbTask follows the HA CLI export.
            // The archive is built after the required packages and before
            // ConfigDispatcherDeploymentTask. SuccessfulHABreakCleanupTask is reached only if
            // every earlier step returned normally.
            doSerially(context, PendingChangesTask.class);
            doSerially(context, UpdateDeploymentStatusToDeployingTask.class);
            doSerially(context, SaveChecksumsBeforeHADeployTask.class);
            doSerially(context, DecideSpecificBreakBehaviorTask.class);
            doSerially(context, StageDirectoryHATask.class);
            doSerially(context, ExportMultiDeviceDeployTask.class);
            doSerially(context, ExportDeploymentMetadataDeployTask.class);
            doSerially(context, ExportApplyerVersionInfoDeployTask.class);
            doSerially(context, DeployEntriesForHABreakTask.class);
            doSerially(context, ExportStandbyInterfacesTask.class);
            doSerially(context, HALinaCliExportTask.class);
            doSerially(context, PushLinaToDbTask.class);

            doSerially(context, RequiredPackagesExportTask.class);
            doSerially(context, CreateDeploymentArchiveTask.class);
            doSerially(context, ConfigDispatcherDeploymentTask.class);
            doSerially(context, SuccessfulHABreakCleanupTask.class);
        } catch (Exception e){
            logger.error("Failed to complete HA break deployment: {}", e.getMessage());
            // The failed state is set only on the in-memory status and is not saved here. Any
            // Exception leaves as a DeploymentException, wrapped when it is not one already.
            context.getDeploymentStatus().setState(DeploymentState.DEPLOY_FAILED);
            if (e instanceof DeploymentException){
                throw e;
            }else{
                throw new DeploymentException("Failed to complete Deployment", e);
            }
        }
    }

    @Override
    public void cleanup(boolean isSuccess, Throwable ex) {
        // Perform necessary cleanup needed out of the deployments
        ngfwCache.removeKey("deployment-data");
        // The checksum update runs before the outcome is examined, so it happens on success and on
        // failure alike.
        doSerially(context, UpdateChecksumsAfterHADeployTask.class);

        DeploymentStatus status = context.getDeploymentStatus();
        if (!isSuccess) {
            if (!DeploymentState.DEPLOY_FAILED.equals(status.getState()) &&
                !DeploymentState.DEPLOY_TIMEOUT.equals(status.getState())) {
                status.setState(DeploymentState.DEPLOY_FAILED);
            }

            // On failure the CLI directory is prepared again and objects pending deployment are
            // marked aborted, before the exception messages are added.
            linaCliCommandFileWriter.prepareDeployCliDirectory();
            deploymentRepository.markObjectsForDeploymentAborted();
            status = updateDeploymentStatusWithExceptionMessage(status, ex);
        } else {
            // Success forces DEPLOYED whatever state the tasks left. It then drops the deploying
            // state tables created in init and saves the status.
            if (!DeploymentState.DEPLOYED.equals(status.getState())) {
                status.setState(DeploymentState.DEPLOYED);
            }
            deploymentHandlers.forEach(handler -> {
                handler.removeDeployingStateTables();
            });
            deploymentRepository.updateDeploymentStatus(status);
        }

        context.setDeploymentStatus(status);
        return;
    }

    @Override
    public DeploymentState resume(DeploymentWork work) throws InterruptedException {
        // Waits a fixed 20 s, then waits up to 40 * 60 * 1000 = 2,400,000 ms (40 minutes) for the
        // dispatcher. The outcome check below runs even if the dispatcher never became ready.
        logger.info("Waiting for 20 seconds for CD to start.");
        Thread.sleep(20000);
        boolean cdReady = DeploymentUtils.waitForConfigDispatcher(configDispatcherCommunicator, 40 * 60 * 1000);
        if (false == cdReady) {
            logger.error("Config Dispatcher didn't start in expected time.");
        }

        return breakResume(work);
    }

    protected DeploymentState breakResume(DeploymentWork work) {
        // The context is rebuilt from the work rather than reused, and a local RepositoryParam
        // shadows the shared field.
        context = initContextFromWork(work);
        RepositoryParam param = new RepositoryParam();

        java.util.List<HANodeState> linaNodeStates = haStatusRepository.getNodeStateFromLina();
        HAConfiguration haConfig = configurationEntityRepository.getObjectByUuid(
            HAConfiguration.class, "76ha83ga-c872-11f2-8be8-8e45bb1943c0", param);

        boolean failed = false;

        // first step is to consider whether lina reports it is a single node
        if (null == linaNodeStates || linaNodeStates.size() < 2) {
            logger.error("while checking post break resume, node states returned with fewer than 2 entries??");
            failed = true;
        }

        // Only the first reported state is checked. Example: states [SINGLE_NODE, X] with a null
        // node role means success. The same states with a node role still set also count as
        // success and rerun the cleanup task below. A first state other than SINGLE_NODE fails.
        boolean linaSingleNode = null != linaNodeStates && !linaNodeStates.isEmpty()
            && HANodeState.SINGLE_NODE.equals(linaNodeStates.get(0));
        boolean haConfigClear = (null == haConfig.getNodeRole());
        if (linaSingleNode && haConfigClear) {
            logger.info("system is reporting as a single node, break must have completed already");
        } else if (!linaSingleNode) {
            logger.error("system is still reporting as an HA node, break must have failed");
            failed = true;
        } else if (!haConfigClear) {
            logger.info("system is reporting as a single node but FDM HA config was not cleared, rerunning postDeploy steps and marking as completed");
        }

        // Failure reuses cleanup with no exception, so the status is saved without extra messages.
        // Success runs the post-break cleanup task before cleanup(true) marks the status DEPLOYED.
        if (failed) {
            logger.error("marking HA break as failed");
            cleanup(false, null);
        } else {
            logger.info("marking HA break as successful");
            // run the post-break cleanup task, then finish as a successful deployment
            doSerially(context, SuccessfulHABreakCleanupTask.class);
            cleanup(true, null);
        }

        // Returns the state cleanup left: DEPLOYED on success, otherwise DEPLOY_FAILED unless it
        // was already DEPLOY_TIMEOUT.
        return context.getDeploymentStatus().getState();
    }
}
