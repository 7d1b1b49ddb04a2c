/*
 * Runs one standard deployment from start to finish. init builds a fresh FTDDeploymentContext with
 * deployToSnort and deployToLina set, records the status as QUEUED and rejects the work on
 * validation errors. execute then drives a fixed task pipeline through the inherited doSerially,
 * doInBackground and doInParallel helpers, and cleanup closes out either outcome. The context
 * field is the state every step shares, so init (or resume) must run before execute and cleanup.
 * Both outcomes reset the lina-only flags in DeploymentInfo. When forceRefreshDeploymentData is
 * set, success deletes the DB backups and the saved failed config, while failure saves the failed
 * config and restores the backups.
 */
package com.cisco.ngfw.onbox.deploy.controllers;

import com.cisco.ngfw.onbox.backend.pjb.PerlSyncer;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.util.PolicyRuleIdManager;
import com.cisco.ngfw.onbox.backend.validators.deploy.NormalDeploymentValidator;
import com.cisco.ngfw.onbox.deploy.DeploymentDbBackupRestoreService;
import com.cisco.ngfw.onbox.deploy.DeploymentWork;
import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.deploy.tasks.CalculateDeltaTask;
import com.cisco.ngfw.onbox.deploy.tasks.ChangeStateToDeployedTask;
import com.cisco.ngfw.onbox.deploy.tasks.ChangeStateToDeployingTask;
import com.cisco.ngfw.onbox.deploy.tasks.ConfigDispatcherDeploymentTask;
import com.cisco.ngfw.onbox.deploy.tasks.CreateDeploymentArchiveTask;
import com.cisco.ngfw.onbox.deploy.tasks.DeploymentDbInitTask;
import com.cisco.ngfw.onbox.deploy.tasks.DeploymentValidationTask;
import com.cisco.ngfw.onbox.deploy.tasks.ExportApplyerVersionInfoDeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.ExportDeploymentMetadataDeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.ExportMultiDeviceDeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.ExportSSPConfigDeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.FixPermissionsTask;
import com.cisco.ngfw.onbox.deploy.tasks.HADeltaExportTask;
import com.cisco.ngfw.onbox.deploy.tasks.HAExportTask;
import com.cisco.ngfw.onbox.deploy.tasks.LinaCliExportTask;
import com.cisco.ngfw.onbox.deploy.tasks.LinaFileExportTask;
import com.cisco.ngfw.onbox.deploy.tasks.LinaOnlyExportTask;
import com.cisco.ngfw.onbox.deploy.tasks.NextDeploymentConfigurator;
import com.cisco.ngfw.onbox.deploy.tasks.PendingChangesTask;
import com.cisco.ngfw.onbox.deploy.tasks.PushLinaToDbTask;
import com.cisco.ngfw.onbox.deploy.tasks.RefreshRealmTask;
import com.cisco.ngfw.onbox.deploy.tasks.RepopulateDeploymentConfigTask;
import com.cisco.ngfw.onbox.deploy.tasks.RequiredPackagesExportTask;
import com.cisco.ngfw.onbox.deploy.tasks.SnortExportTask;
import com.cisco.ngfw.onbox.deploy.tasks.SyncToPerlTask;
import com.cisco.ngfw.onbox.deploy.tasks.UpdateCurrentPolicyBundleForLinaOnlyDeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.UserRequestTask;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.deploy.utils.SyncToPerlUtils;
import com.cisco.ngfw.onbox.deployment.AfterSuccessfulDeployCleaner;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

public class NormalDeploymentController extends FTDDeploymentController {
	private static final Logger LOGGER = LoggerFactory.getLogger(NormalDeploymentController.class);
	/**
	 * Passed to Thread.sleep in resume, so it is a 20,000 ms (20 s) pause before polling the
	 * Config Dispatcher.
	 */
	private static final long TIMEOUT_20_SECONDS = 20000L;
	/**
	 * Timeout handed to getConfigChecksumFromConfigDispatcher when handleSuccess reads the
	 * deployed config checksum.
	 */
	private static final long POST_DEPLOY_CD_TIMEOUT = 600000L;
	private final NormalDeploymentValidator deploymentValidator;
	private final PolicyRuleIdManager policyRuleIdManager;
	private final ConfigurationEntityRepository configurationEntityRepository;
	private final ManagementEntityRepository managementEntityRepository;
	private final PerlSyncer perlSyncer;
	private final NGFWEventBus eventBus;
	private final NextDeploymentConfigurator deploymentConfigurator;
	private final List<AfterSuccessfulDeployCleaner> afterSuccessfulDeployCleaners;
	private final DeploymentDbBackupRestoreService deploymentDbBackupRestoreService;
	
	@Autowired
    public NormalDeploymentController(final NormalDeploymentValidator deploymentValidator, final PolicyRuleIdManager policyRuleIdManager,
                                      final ConfigurationEntityRepository configurationEntityRepository,
                                      final ManagementEntityRepository managementEntityRepository,
                                      final List<AfterSuccessfulDeployCleaner> afterSuccessfulDeployCleaners,
                                      final PerlSyncer perlSyncer,
                                      final NGFWEventBus eventBus,
                                      final NextDeploymentConfigurator deploymentConfigurator,
                                      @Lazy final DeploymentDbBackupRestoreService deploymentDbBackupRestoreService
                                      ) {
        this.deploymentValidator = deploymentValidator;
        this.policyRuleIdManager = policyRuleIdManager;
        this.configurationEntityRepository = configurationEntityRepository;
        this.managementEntityRepository = managementEntityRepository;
        this.afterSuccessfulDeployCleaners = afterSuccessfulDeployCleaners;
        this.perlSyncer = perlSyncer;
        this.eventBus = eventBus;
        this.deploymentConfigurator = deploymentConfigurator;
        this.deploymentDbBackupRestoreService = deploymentDbBackupRestoreService;
    }

    @Override
    public void init(final DeploymentWork work) throws DeploymentException {
        LOGGER.info("{} workers available for normal deployment execution", 3);

        // Assigned to the shared context field before anything else; every later step, including
        // cleanup and a subclass's overridden execute, reads it from there.
        final FTDDeploymentContext deploymentContext = new FTDDeploymentContext();
        this.context = deploymentContext;

        deploymentContext.setDeployToSnort(true);
        deploymentContext.setDeployToLina(true);
        deploymentContext.setDeploymentId(work.getDeploymentId());
        deploymentContext.setDeployFrameworkVersion(deploymentUtils.getDeployFrameworkVersion());

        // The status is persisted as QUEUED before validation runs, so a rejected deployment
        // leaves its record in QUEUED. The same object is then kept on the context for the tasks
        // and for handleFailure.
        final DeploymentStatus deploymentStatus = deploymentUtils.getDeploymentStatus(work.getDeploymentStatusUuid());
        deploymentStatus.setState(DeploymentStatus.DeploymentState.QUEUED);
        deploymentRepository.updateDeploymentStatus(deploymentStatus);
        deploymentContext.setDeploymentStatus(deploymentStatus);

        final List<MessageData> violations;
        // Any non-empty violation list aborts init, and all the violations travel in the
        // DeploymentException, not only the first.
        if (!(violations = this.deploymentValidator.validateDeployment(work, param)).isEmpty()) {
            LOGGER.error("Deployment could not successfully initialize due to validation failures.");
            throw new DeploymentException(violations);
        }

        // The HA result drives two flags: executeTasks schedules HAExportTask only when
        // haExportRequired is true, and addFdmFiles follows the same value. packDiskFiles is set
        // regardless.
        final boolean isHAConfigured = isHAConfigured();

        this.context.setHaExportRequired(isHAConfigured);
        this.context.setAddFdmFiles(isHAConfigured);
        this.context.setPackDiskFiles(true);
    }

    @Override
    public void execute() throws DeploymentException {
        // The reduced-rate event is posted before any task runs, and the normal-rate event is
        // posted in finally. The rate is therefore restored whether executeTasks completes, throws
        // a DeploymentException or throws anything else.
        eventBus.post("ngfw.event.rate.reducedDeployRate");
        LOGGER.info("Posted event to reduce the event rate through NGFWEventBus");

        try {
            executeTasks();
        } catch (final DeploymentException e) {
            LOGGER.error("Failed to complete deployment: {}", e.getMessage());
            context.getDeploymentStatus().setState(DeploymentStatus.DeploymentState.DEPLOY_FAILED);
            throw e;
        } finally {
            eventBus.post("ngfw.event.rate.normalEventRate");
            LOGGER.info("Posted event to revert back the event rate after deploy through NGFWEventBus");
        }
    }

    /**
     * Tasks are invoked in this fixed order on the shared context. The state change and delta
     * calculation come before any export, the DB init comes after the parallel export group, and
     * validation comes before the archive and dispatch. Moving a line changes what each later task
     * finds in the context.
     */
    private void executeTasks() {
        // Runs first, and only for a forced refresh; the same flag later chooses backup deletion
        // in handleSuccess or restore in handleFailure.
        if (context.isForceRefreshDeploymentData()) {
            doSerially(context, RepopulateDeploymentConfigTask.class);
        }
        doSerially(context, PendingChangesTask.class);
		doSerially(context, ChangeStateToDeployingTask.class);
		doSerially(context, CalculateDeltaTask.class);
		// Stays null when no HA export is started, and the Optional at the wait step relies on
		// that to skip waiting.
		ListenableFuture<DeploymentStatus> haExportTask = null;
        if (context.isHaExportRequired()) {
            // Started in the background, so the HA export overlaps LinaOnlyExportTask, the
            // parallel group and the DB tasks below.
            haExportTask = doInBackground(context, HAExportTask.class);
        }
        doSerially(context, LinaOnlyExportTask.class);
        // These four tasks are submitted as one parallel group; any task that needs their output
        // is invoked after this call.
        doInParallel(context, SyncToPerlTask.class, SnortExportTask.class, LinaCliExportTask.class, LinaFileExportTask.class);
        doSerially(context, DeploymentDbInitTask.class);
        doSerially(context, UserRequestTask.class);
        doSerially(context, PushLinaToDbTask.class);
        doSerially(context, HADeltaExportTask.class);
        // waitForBackgroundTask is applied to the HA future here, after HADeltaExportTask and
        // before RequiredPackagesExportTask and the archive and dispatch steps. With no HA export
        // the Optional is empty and nothing is awaited.
        Optional.ofNullable(haExportTask).ifPresent(this::waitForBackgroundTask);
        doSerially(context, RequiredPackagesExportTask.class);
        doSerially(context, ExportSSPConfigDeployTask.class);
        doSerially(context, ExportMultiDeviceDeployTask.class);
        doSerially(context, ExportDeploymentMetadataDeployTask.class);
        doSerially(context, ExportApplyerVersionInfoDeployTask.class);
        doSerially(context, DeploymentValidationTask.class);
        // The archive step sits after DeploymentValidationTask and before
        // ConfigDispatcherDeploymentTask, so validation is invoked before anything is archived or
        // dispatched.
        doSerially(context, CreateDeploymentArchiveTask.class);
        doSerially(context, ConfigDispatcherDeploymentTask.class);
        doSerially(context, FixPermissionsTask.class);
        doSerially(context, UpdateCurrentPolicyBundleForLinaOnlyDeployTask.class);
        // The deployed state is set only after dispatch, permission fixing and the policy bundle
        // update; RefreshRealmTask is the one step invoked after it.
        doSerially(context, ChangeStateToDeployedTask.class);
        doSerially(context, RefreshRealmTask.class);
    }

    /**
     * Resumes an interrupted deployment: waits for the Config Dispatcher and
     * then marks the deployment as failed.
     *
     * @param work the scheduled work that needs to be resumed
     * @return return the new state of the deployment
     * @throws InterruptedException if interrupted while waiting
     */
    @Override
    public DeploymentStatus.DeploymentState resume(DeploymentWork work) throws InterruptedException {
        // A new context replaces any earlier one and carries only the deployment id, with no
        // DeploymentStatus. handleFailure therefore loads the status from the repository by that
        // id.
        this.context = new FTDDeploymentContext();
        context.setDeploymentId(work.getDeploymentId());

        LOGGER.info("Waiting for 20 seconds for CD to start.");
        // If the thread is interrupted here, InterruptedException propagates and cleanup is not
        // run.
        Thread.sleep(TIMEOUT_20_SECONDS);
        // The readiness result is only logged: the deployment is marked failed whether or not the
        // Config Dispatcher came up within 7200000.
        boolean cdReady = DeploymentUtils.waitForConfigDispatcher(configDispatcherCommunicator, 7200000L);
        if (!cdReady) {
            LOGGER.error("Config Dispatcher didn't start in expected time.");
        }
        LOGGER.info("Marking recovery deployment as failed.");
        // Takes the failure path with no exception, so the status message update receives null.
        cleanup(false, null);
        return DeploymentStatus.DeploymentState.DEPLOY_FAILED;
    }

    @WriteLock(timeout = 30000)
    @Override
    public void cleanup(final boolean isSuccess, final Throwable ex) {
        LOGGER.info("Performing clean up of deployment with success = {}",isSuccess);
        // The cached deployment data is dropped first, for both outcomes, so no later reader gets
        // this run's entry from the cache.
        ngfwCache.removeKey("deployment-data");
        if (!isSuccess) {
            handleFailure(ex);
        } else {
            handleSuccess();
        }
        //delete the lina-only directory under db dir if it exists
        purgeLinaOnlyDirectory();
    }

    /**
     * File-system cleanup, rule-id purge and the registered cleaners run before the DatabaseInfo,
     * checksum and DeploymentInfo updates, so an exception in any of them stops the updates that
     * follow.
     */
    protected void handleSuccess() {
        linaCliCommandFileWriter.prepareDeployCliDirectory();
        deploymentUtils.cleanupOldVdbAndSruPackages();
        deploymentUtils.cleanUpOldLspAndSymlinks();
        deploymentUtils.cleanUpFdmDirectory();
        policyRuleIdManager.purgeAllRecycledRuleIds(null);
        afterSuccessfulDeployCleaners.forEach(AfterSuccessfulDeployCleaner::clean);

        DeploymentStatus deploymentStatus = context.getDeploymentStatus();

        // Reads DatabaseInfo by a fixed UUID. Any restored-from-backup state other than NONE is
        // cleared, so only the first successful deployment after a restore takes this branch.
        DatabaseInfo databaseInfo = managementEntityRepository.getObjectByUuid(DatabaseInfo.class, "00000001-0000-0000-0000-000000000001",context.getParam());
        if (databaseInfo.getRestoredFromBackup() != BackupStateType.NONE) {
            LOGGER.info("Deployment after restore flag found, setting it back to false");
            databaseInfo.setRestoredFromBackup(BackupStateType.NONE);
            managementEntityRepository.update(DatabaseInfo.class, databaseInfo, new RepositoryParam());
            LOGGER.info("successfully updated DatabaseInfo object");
        }

        // Save the timestamp of the last config save of a successful deployment.
        ngfwCache.setKey("lastConfigEntityWriteTimestamp", System.currentTimeMillis());

        // Reset changes in the deployment configurator.
        this.deploymentConfigurator.resetPolicyConfiguration();

        DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
        // Records the checksum the Config Dispatcher reports as deployed; the failure path sets it
        // to null instead.
        deploymentInfo.setLastDeployedConfigChecksum(this.deploymentUtils.getConfigChecksumFromConfigDispatcher(null, POST_DEPLOY_CD_TIMEOUT));
        // The lina-only flags are reset on success just as on failure, so the next deployment does
        // not inherit them.
        if (context.isLinaOnlyDeployment()) {
            deploymentInfo.setLinaOnlyHasSnortObjects(false);
            deploymentInfo.setIsLinaOnlyDeployment(false);
        }
        // For a lina-only run without Snort objects, purgeLinaOnlyDirectory deletes
        // getDeployDbLocation at the end of cleanup. That location is therefore not recorded, and
        // the previous last-deploy DB directory is kept.
        if (!DeploymentUtils.linaOnlyWithoutSnortObjects(context)) {
            deploymentInfo.setLastDeployDbDirectory(context.getDeployDbLocation());
        }
        // Clearing the force flag makes a forced deployment apply to a single successful run.
        deploymentInfo.setForceDeployment(Boolean.FALSE);
        deploymentRepository.updateDeploymentInfo(deploymentInfo);
        // The status object came from the context; writing it back here persists whatever state
        // the tasks left on it.
        deploymentRepository.updateDeploymentStatus(deploymentStatus);
        context.setDeploymentStatus(deploymentStatus);

        // After a successful forced refresh the backups are no longer needed, so the DB backups
        // and the saved failed config are removed. A failed DB backup deletion is only logged.
        if (context.isForceRefreshDeploymentData()) {
            deleteDeploymentDbBackups();
            deploymentDbBackupRestoreService.deleteFailedConfig();
        }
    }

    protected void handleFailure(final Throwable ex) {
        // Falls back to the repository when the context has no status, as after resume, whose
        // fresh context holds only the deployment id.
        DeploymentStatus status = null == context.getDeploymentStatus() ?
                this.deploymentRepository.getDeploymentStatusByDeploymentId(context.getDeploymentId())
                : context.getDeploymentStatus();
        // An existing DEPLOY_FAILED or DEPLOY_TIMEOUT is kept, so a timeout is not reported as a
        // plain failure. Any other state, such as QUEUED, becomes DEPLOY_FAILED.
        if (!DeploymentStatus.DeploymentState.DEPLOY_FAILED.equals(status.getState()) &&
                !DeploymentStatus.DeploymentState.DEPLOY_TIMEOUT.equals(status.getState())) {
            status.setState(DeploymentStatus.DeploymentState.DEPLOY_FAILED);
        }
        // The returned status replaces the local one and is put back on the context, so later
        // steps see the exception message.
        status = updateDeploymentStatusWithExceptionMessage(status, ex);
        context.setDeploymentStatus(status);

        final DeploymentInfo deploymentInfo = this.deploymentRepository.getDeploymentInfo();

        linaCliCommandFileWriter.prepareDeployCliDirectory();

        // Objects synced through PerlSyncer are rolled back before the pending objects are marked
        // aborted.
        rollbackSyncedObjects();

        deploymentRepository.markObjectsForDeploymentAborted();

        // A null DeploymentInfo is tolerated: the flag and checksum resets are skipped and only an
        // error is logged.
        if (context.isLinaOnlyDeployment() && null != deploymentInfo) {
            deploymentInfo.setLinaOnlyHasSnortObjects(false);
            deploymentInfo.setIsLinaOnlyDeployment(false);
        }

        if (null == deploymentInfo) {
            LOGGER.error("Unable to retrieve the deploymentInfo");
        } else {
            // Clearing the checksum leaves no config recorded as last deployed after a failure.
            deploymentInfo.setLastDeployedConfigChecksum(null);
            deploymentRepository.updateDeploymentInfo(deploymentInfo);
        }

        // For a forced refresh, the failed config is saved before the backed-up DBs are restored;
        // a failed restore is only logged.
        if (context.isForceRefreshDeploymentData()) {
            deploymentDbBackupRestoreService.saveFailedConfig();
            restoreDeploymentDbs();
        }
    }

    /**
     *
     * @return true if a deployed HA configuration exists and its node role is set.
     */
    protected boolean isHAConfigured() {
        // Loads as an internal request with an empty user name and numRefLevels 0.
        final RepositoryParam<?> repositoryParam = new RepositoryParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL).numRefLevels(0);
        final Collection<HAConfiguration> objects = configurationEntityRepository.getAllDeployedObjectsOfType(HAConfiguration.class, repositoryParam);
        // A null or empty collection gives false. Otherwise only the first deployed
        // HAConfiguration is checked, and it counts only if its node role is set.
        return objects != null && objects.size() != 0 && objects.iterator().next().getNodeRole() != null;
    }

    private void rollbackSyncedObjects() {
    	// A new SyncToPerlUtils is built on each call from the current context, so the rollback
    	// acts on this deployment's context.
    	SyncToPerlUtils syncToPerlUtils = new SyncToPerlUtils(this.perlSyncer, this.configurationEntityRepository, this.deploymentRepository, this.context);
        syncToPerlUtils.rollbackSyncedObjects();
    }

    private void purgeLinaOnlyDirectory() {
        // This is the same condition handleSuccess uses to skip recording the deploy DB location,
        // but it applies on both outcomes.
        if (DeploymentUtils.linaOnlyWithoutSnortObjects(context)) {
            deploymentUtils.purgeLinaDeployDir(context.getDeployDbLocation());
        }
    }

    private void restoreDeploymentDbs() {
        // Only RuntimeException is caught; it is logged and swallowed so handleFailure and the
        // rest of cleanup still complete.
        try {
            LOGGER.info("Restoring backed up deployment databases...");
            deploymentDbBackupRestoreService.restore();
        } catch (RuntimeException ex) {
            LOGGER.error("Restore of Deployment DBs has failed", ex);
        }
    }

    private void deleteDeploymentDbBackups() {
        // Follows the same pattern: a failed deletion is logged and handleSuccess still finishes.
        try {
            deploymentDbBackupRestoreService.deleteBackups();
        } catch (RuntimeException ex) {
            LOGGER.error("Deployment DB Backups were not deleted.", ex);
        }
    }
}
