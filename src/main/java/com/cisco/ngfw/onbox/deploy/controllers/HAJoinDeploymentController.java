/*
 * Runs a deployment that joins this device into a high-availability pair, driven as init, execute
 * and cleanup, or resume after a restart. init builds an FTDDeploymentContext, stores it in the
 * inherited context field, persists a QUEUED status, validates, and picks become-primary or
 * become-secondary from the stored HAConfiguration's node role. execute runs a fixed chain of
 * tasks on that context, with two HA export tasks running in the background until just before the
 * archive is built. cleanup settles and persists the final state and deletes the transaction
 * directory. recoverFromFailure decides the outcome after a restart from what Lina and the stored
 * HA configuration report.
 */
package com.cisco.ngfw.onbox.deploy.controllers;

import static com.cisco.ngfw.onbox.constants.MultiDeviceDeployType.HA_DEPLOY_TYPE_BECOME_PRIMARY;
import static com.cisco.ngfw.onbox.constants.MultiDeviceDeployType.HA_DEPLOY_TYPE_BECOME_SECONDARY;
import static com.cisco.ngfw.onbox.models.DeploymentStatus.DeploymentState.DEPLOYED;
import static com.cisco.ngfw.onbox.models.DeploymentStatus.DeploymentState.DEPLOY_FAILED;
import static com.cisco.ngfw.onbox.models.DeploymentStatus.DeploymentState.DEPLOY_TIMEOUT;
import static com.cisco.ngfw.onbox.models.DeploymentStatus.DeploymentState.QUEUED;
import static com.cisco.ngfw.onbox.models.ha.HANodeRole.HA_PRIMARY;
import static com.cisco.ngfw.onbox.models.ha.HANodeState.SINGLE_NODE;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.handlers.DeploymentStateTableHandler;
import com.cisco.ngfw.onbox.backend.validators.deploy.HAJoinDeploymentValidator;
import com.cisco.ngfw.onbox.deploy.DeploymentWork;
import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.deploy.tasks.ConfigDispatcherDeploymentTask;
import com.cisco.ngfw.onbox.deploy.tasks.CreateDeploymentArchiveTask;
import com.cisco.ngfw.onbox.deploy.tasks.ExportApplyerVersionInfoDeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.ExportDeploymentInfoDeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.ExportDeploymentMetadataDeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.ExportMultiDeviceDeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.HAConfigureTask;
import com.cisco.ngfw.onbox.deploy.tasks.HADeltaExportTask;
import com.cisco.ngfw.onbox.deploy.tasks.HAExportTask;
import com.cisco.ngfw.onbox.deploy.tasks.HALinaCliExportTask;
import com.cisco.ngfw.onbox.deploy.tasks.PendingChangesTask;
import com.cisco.ngfw.onbox.deploy.tasks.PushLinaToDbTask;
import com.cisco.ngfw.onbox.deploy.tasks.SaveChecksumsBeforeHADeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.StageDirectoryHATask;
import com.cisco.ngfw.onbox.deploy.tasks.SuccessfulHAJoinCleanupTask;
import com.cisco.ngfw.onbox.deploy.tasks.UpdateChecksumsAfterHADeployTask;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentStatus.DeploymentState;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HAJoinDeploymentController extends FTDDeploymentController {
    private static Logger logger = LoggerFactory.getLogger(HAJoinDeploymentController.class);

    @Autowired
    protected HAJoinDeploymentValidator haJoinDeploymentValidator;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Spring injects every DeploymentStateTableHandler bean; required=false lets the controller be
     * created even when no such bean exists.
     */
    @Autowired(required = false)
    private List<DeploymentStateTableHandler> deploymentHandlers;

    /**
     * Holds only the HAConfiguration class, in a mutable HashSet built by Guava Sets.
     */
    public static final Set<Class<? extends ConfigEntity>> haObjectTypesToDeploy = Sets.newHashSet(HAConfiguration.class);

    // Init should only contain the logic of sending the deployment to Queued state
    // Any validation that occurs after it should cause early termination of the deployment
    @Override
    public void init(DeploymentWork work) throws DeploymentException {
        FTDDeploymentContext deploymentContext = initContextFromWork(work);

        // Assigned before anything can throw, so execute and cleanup later work on this same
        // context.
        this.context = deploymentContext;
        deploymentContext.setDeployToSnort(false);
        deploymentContext.setDeployToLina(true);
        deploymentContext.setDeltaDeployment(true);
        deploymentContext.setDeployFrameworkVersion(deploymentUtils.getDeployFrameworkVersion());
        // The QUEUED status is persisted before validation runs, so the stored record already
        // shows QUEUED when a validation failure ends init.
        context.getDeploymentStatus().setState(QUEUED);
        deploymentRepository.updateDeploymentStatus(context.getDeploymentStatus());

        // param is the inherited repository parameter; an empty violation list lets init continue.
        List<MessageData> violations = haJoinDeploymentValidator.validateDeployment(work, param);

        if (!violations.isEmpty()) {
            logger.error("Deployment could not successfully initialize due to validation failures.");
            // The exception carries every violation, not just the first.
            throw new DeploymentException(violations);
        }

        // Loads the HAConfiguration by a fixed UUID, the same one recoverFromFailure reads.
        HAConfiguration haConfig = configurationEntityRepository.getObjectByUuid(HAConfiguration.class, "76ha83ga-c872-11f2-8be8-8e45bb1943c0", param);
        // equals is called on the constant, so a null node role yields BECOME_SECONDARY without an
        // exception; only HA_PRIMARY yields BECOME_PRIMARY.
        deploymentContext.setMultiDeviceDeployType(HA_PRIMARY.equals(haConfig.getNodeRole()) ?
            HA_DEPLOY_TYPE_BECOME_PRIMARY : HA_DEPLOY_TYPE_BECOME_SECONDARY);
        // Capacity 1 fits the single metadata entry put below.
        Map<String, String> deploymentMetadataMap = new HashMap<>(1);
        deploymentMetadataMap.put("SNORT_HA_CONFIG_REQUIRED", "true");
        deploymentContext.setDeploymentMetadata(deploymentMetadataMap);

        deploymentContext.setAddFdmFiles(true);
        deploymentContext.setPackDiskFiles(false);
        deploymentContext.setObjectTypesToExcludeFromDeploy(null);
        deploymentContext.setSkipHaObjectsOnStateChange(false);
        deploymentContext.setHaExportRequired(true);

        //Create deploying state tables
        deploymentHandlers.forEach(handler -> handler.createDeployingStateTables());
    }

    /**
     * Builds a fresh context carrying only the deployment id and the status loaded by its UUID;
     * none of init's flags are set, so a context built here for recovery lacks them.
     */
    private FTDDeploymentContext initContextFromWork(DeploymentWork work) {
        final FTDDeploymentContext deploymentContext = new FTDDeploymentContext();
        deploymentContext.setDeploymentId(work.getDeploymentId());
        DeploymentStatus deploymentStatus = deploymentUtils.getDeploymentStatus(work.getDeploymentStatusUuid());
        deploymentContext.setDeploymentStatus(deploymentStatus);
        return deploymentContext;
    }

    @Override
    public void execute() throws DeploymentException {
        // Pending changes and the pre-deploy checksum save run first, then both HA export tasks
        // start in the background while the staging, configure and export tasks run serially on
        // the same context.
        try {
            doSerially(context, PendingChangesTask.class);
            doSerially(context, SaveChecksumsBeforeHADeployTask.class);
            ListenableFuture haExportTask = doInBackground(context, HAExportTask.class);
            ListenableFuture haDeltaExportTask = doInBackground(context, HADeltaExportTask.class);
            doSerially(context, StageDirectoryHATask.class);
            doSerially(context, HAConfigureTask.class);
            doSerially(context, ExportMultiDeviceDeployTask.class);
            doSerially(context, ExportDeploymentMetadataDeployTask.class);
            doSerially(context, ExportDeploymentInfoDeployTask.class);
            doSerially(context, ExportApplyerVersionInfoDeployTask.class);
            doSerially(context, HALinaCliExportTask.class);
            doSerially(context, PushLinaToDbTask.class);
            // Both background exports are joined here so CreateDeploymentArchiveTask only runs
            // once their output is complete.
            waitForBackgroundTask(haExportTask);
            waitForBackgroundTask(haDeltaExportTask);
            doSerially(context, CreateDeploymentArchiveTask.class);
            doSerially(context, ConfigDispatcherDeploymentTask.class);
            // Reached only when every earlier task succeeded; any throw skips it.
            doSerially(context, SuccessfulHAJoinCleanupTask.class);
        } catch (Exception e) {
            logger.error("Failed to complete deployment: {}", e.getMessage());
            // The failed state is set only in memory here; cleanup decides what is finally
            // persisted.
            context.getDeploymentStatus().setState(DEPLOY_FAILED);
            // A DeploymentException is rethrown unchanged so its messages survive; anything else
            // is wrapped.
            if (e instanceof DeploymentException) throw e;
            throw new DeploymentException("Failed to complete Deployment", e);
        }
    }

    @Override
    public void cleanup(final boolean isSuccess, final Throwable ex) {
        // The cached deployment data and the post-deploy checksum update run on both success and
        // failure, before the state is settled.
        ngfwCache.removeKey("deployment-data");
        doSerially(context, UpdateChecksumsAfterHADeployTask.class);
        DeploymentStatus status = context.getDeploymentStatus();
        if (!isSuccess) {
            // An existing DEPLOY_TIMEOUT is kept rather than overwritten; any other state, such as
            // QUEUED, becomes DEPLOY_FAILED.
            if (!DEPLOY_FAILED.equals(status.getState()) && !DEPLOY_TIMEOUT.equals(status.getState())) {
                status.setState(DEPLOY_FAILED);
            }
            linaCliCommandFileWriter.prepareDeployCliDirectory();
            deploymentRepository.markObjectsForDeploymentAborted();
            // ex can be null when called from recoverFromFailure.
            updateDeploymentStatusWithExceptionMessage(status, ex);
        } else {
            if (!DEPLOYED.equals(status.getState())) {
                status.setState(DEPLOYED);
            }
            //update deploying state tables before marking deployment as complete
            deploymentHandlers.forEach(DeploymentStateTableHandler::removeDeployingStateTables);
            // Only the success branch persists the status directly here.
            deploymentRepository.updateDeploymentStatus(status);
        }
        // Runs on both branches; a null deploy DB location, as in a context built by
        // initContextFromWork, is only logged and skipped.
        removeHAJoinTransactionDirectory(context.getDeployDbLocation());
        context.setDeploymentStatus(status);
    }

    @Override
    public DeploymentState resume(DeploymentWork work) throws InterruptedException {
        // When FTD comes up, CD may need time to start
        logger.info("Waiting for 20 seconds for CD to start.");
        // Fixed 20-second pause before polling the config dispatcher.
        Thread.sleep(20000L);
        boolean cdReady = DeploymentUtils.waitForConfigDispatcher(configDispatcherCommunicator, 4800000/2); // 40min
        // A dispatcher that is not ready is only logged; recovery still proceeds.
        if (!cdReady) {
          logger.error("Config Dispatcher didn't start in expected time.");
        }
        logger.info("Marking recovery deployment as failed.");
        logger.info("Resuming HA Join deployment");
        return recoverFromFailure(work);
    }

    /**
     * Combines two checks: whether Lina reports a single node, and whether the stored HA
     * configuration shows a completed join. Lina single node gives DEPLOY_FAILED; Lina in HA with
     * a completed join gives DEPLOYED untouched; Lina in HA without a completed join reruns the
     * join cleanup and gives DEPLOYED.
     */
    public DeploymentState recoverFromFailure(DeploymentWork work) {
        context = initContextFromWork(work);
        // A fresh RepositoryParam is used here instead of the inherited param field.
        RepositoryParam param = new RepositoryParam();
        List<HANodeState> linaNodeStates = haStatusRepository.getNodeStateFromLina();
        HAConfiguration haConfig = configurationEntityRepository.getObjectByUuid(HAConfiguration.class, "76ha83ga-c872-11f2-8be8-8e45bb1943c0", param);

        boolean linaSingleNode = true;
        // At least two node states are required and only the first is checked; a null list or
        // fewer than two entries counts as a single node.
        if (null != linaNodeStates && linaNodeStates.size() >= 2) {
            linaSingleNode = SINGLE_NODE.equals(linaNodeStates.get(0));
        } else {
            logger.error("Cannot determine Lina HA node state, defaulting it to SINGLE_NODE");
            linaSingleNode = true;
        }

        boolean haJoinNotCompleted = true;
        // A join counts as completed only when the configuration is DEPLOYED and has a non-null
        // node role; for example, a DEPLOYED configuration with a null role is still not
        // completed.
        if (ObjectState.DEPLOYED == haConfig.getObjectState()) {
            haJoinNotCompleted = (null == haConfig.getNodeRole()) ? true : false;
        } else {
            haJoinNotCompleted = true;
        }

        if (linaSingleNode) {
            logger.info("System reporting as a single node, HA join must not have started");
            // cleanup(false, null) marks the objects aborted and removes the transaction directory
            // before the failure message is attached.
            cleanup(false, null);
            deploymentUtils.addDeploymentMessage(context.getDeploymentStatus(), "VAL.haDeploymentCouldNotAutoRecover", "HA Join");
            return DeploymentState.DEPLOY_FAILED;
        } else if (!linaSingleNode && !haJoinNotCompleted) {
            logger.info("System and FDM both reporting in HA. HA join is successfully setup");
            return DeploymentState.DEPLOYED;
        } else if (!linaSingleNode && haJoinNotCompleted) {
            logger.info("System reporting HA but FDM not in HA, trying to sync FDM's HA by re-running HA Join postDeployed steps");
            // Reruns the post-join task so the stored HA state catches up with Lina, then
            // cleanup(true, null) persists DEPLOYED.
            doSerially(context, SuccessfulHAJoinCleanupTask.class);
            cleanup(true, null);
            deploymentUtils.addDeploymentMessage(context.getDeploymentStatus(), "VAL.haDeploymentAutoRecovered", "HA Join");
            return DeploymentState.DEPLOYED;
        } else {
            logger.error("Shouldnt have reached this point, marking HA join FAILED irrespective");
            cleanup(false, null);
            deploymentUtils.addDeploymentMessage(context.getDeploymentStatus(), "VAL.haDeploymentCouldNotAutoRecover", "HA Join");
            return DeploymentState.DEPLOY_FAILED;
        }
    }

    /**
     * Deletes the parent directory of the given path, not the file itself; for example, a location
     * of /x/txn/db.file removes /x/txn and everything in it. Nothing happens when the file is
     * absent.
     */
    private void removeHAJoinTransactionDirectory(String deployDBLocation) throws DeploymentException {
        if (deployDBLocation == null) {
            logger.error("Null value provided for purging lina only deploy directory");
            return;
        }
        File inputFile = new File(deployDBLocation);
        if (inputFile.exists()) {
            File dirToDelete = inputFile.getParentFile();
            if (dirToDelete.exists()) {
                logger.info("Removing BECOME_HA_PRIMARY deploy transaction id folder : " + deployDBLocation);
                try {
                    FileUtils.deleteDirectory(dirToDelete);
                } catch (Exception exe) {
                    // Any deletion failure is wrapped with the directory's name.
                    throw new DeploymentException("Error deleting HA Join transaction Id folder " + dirToDelete.getName(), exe);
                }
            }
        }
    }
}
