/*
 * Keeps the parent's constructor wiring, init and cleanup, but replaces execute with a shorter
 * fixed pipeline on the same context. It always starts HAExportTask in the background, whatever
 * haExportRequired says. It does not invoke RepopulateDeploymentConfigTask, LinaOnlyExportTask,
 * UserRequestTask, the package, metadata and version exports, archive creation, dispatch,
 * permission fixing, the policy bundle update or the realm refresh. It posts no event-rate events.
 */
package com.cisco.ngfw.onbox.deploy.controllers;

import com.cisco.ngfw.onbox.backend.pjb.PerlSyncer;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.util.PolicyRuleIdManager;
import com.cisco.ngfw.onbox.backend.validators.deploy.NormalDeploymentValidator;
import com.cisco.ngfw.onbox.deploy.DeploymentDbBackupRestoreService;
import com.cisco.ngfw.onbox.deploy.tasks.CalculateDeltaTask;
import com.cisco.ngfw.onbox.deploy.tasks.ChangeStateToDeployedTask;
import com.cisco.ngfw.onbox.deploy.tasks.ChangeStateToDeployingTask;
import com.cisco.ngfw.onbox.deploy.tasks.DeploymentDbInitTask;
import com.cisco.ngfw.onbox.deploy.tasks.DeploymentValidationTask;
import com.cisco.ngfw.onbox.deploy.tasks.ExportMultiDeviceDeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.ExportSSPConfigDeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.HADeltaExportTask;
import com.cisco.ngfw.onbox.deploy.tasks.HAExportTask;
import com.cisco.ngfw.onbox.deploy.tasks.LinaCliExportTask;
import com.cisco.ngfw.onbox.deploy.tasks.LinaFileExportTask;
import com.cisco.ngfw.onbox.deploy.tasks.NextDeploymentConfigurator;
import com.cisco.ngfw.onbox.deploy.tasks.PendingChangesTask;
import com.cisco.ngfw.onbox.deploy.tasks.PushLinaToDbTask;
import com.cisco.ngfw.onbox.deploy.tasks.SnortExportTask;
import com.cisco.ngfw.onbox.deploy.tasks.SyncToPerlTask;
import com.cisco.ngfw.onbox.deployment.AfterSuccessfulDeployCleaner;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class NormalDeploymentControllerMock extends NormalDeploymentController {
    private static final Logger LOGGER = LoggerFactory.getLogger(NormalDeploymentControllerMock.class);

    @Autowired
    public NormalDeploymentControllerMock(final NormalDeploymentValidator deploymentValidator, final PolicyRuleIdManager policyRuleIdManager,
                                          final ConfigurationEntityRepository configurationEntityRepository,
                                          final ManagementEntityRepository managementEntityRepository,
                                          final List<AfterSuccessfulDeployCleaner> afterSuccessfulDeployCleaners,
                                          final PerlSyncer perlSyncer,
                                          final NGFWEventBus eventBus,
                                          final NextDeploymentConfigurator deploymentConfigurator,
                                          final DeploymentDbBackupRestoreService deploymentDbBackupRestoreService
                         ) {
        // All nine dependencies pass straight to the parent. Unlike the parent's constructor, the
        // backup service parameter here has no @Lazy, so Spring injects it eagerly when this bean
        // is created.
        super(deploymentValidator, policyRuleIdManager, configurationEntityRepository,
                managementEntityRepository, afterSuccessfulDeployCleaners,perlSyncer,eventBus,
                deploymentConfigurator, deploymentDbBackupRestoreService);
    }

    @Override
    public void execute() throws DeploymentException {
        // init must have run first, because this reads the inherited context and its deployment
        // status directly.
        try {
            doSerially(context, PendingChangesTask.class);
            doSerially(context, ChangeStateToDeployingTask.class);
            doSerially(context, CalculateDeltaTask.class);
            // Started unconditionally, so init's HA check does not affect this pipeline; the
            // export overlaps the parallel group and the DB tasks.
            ListenableFuture<DeploymentStatus> haExportTask = doInBackground(context, HAExportTask.class);
            doInParallel(context, SyncToPerlTask.class, SnortExportTask.class, LinaCliExportTask.class, LinaFileExportTask.class);
            doSerially(context, DeploymentDbInitTask.class);
            doSerially(context, PushLinaToDbTask.class);
            doSerially(context, HADeltaExportTask.class);
            // Called directly, without the parent's Optional guard, because the future is always
            // requested above.
            waitForBackgroundTask(haExportTask);
            doSerially(context, ExportSSPConfigDeployTask.class);
            doSerially(context, ExportMultiDeviceDeployTask.class);
            // DeploymentValidationTask is the last step before the state is set to deployed; no
            // archive or dispatch follows.
            doSerially(context, DeploymentValidationTask.class);
            doSerially(context, ChangeStateToDeployedTask.class);
        } catch (final DeploymentException e) {
            // The exception is concatenated after a newline, so its toString is logged rather than
            // only its message.
            LOGGER.error("Failed to complete deployment: \n" + e);
            context.getDeploymentStatus().setState(DeploymentStatus.DeploymentState.DEPLOY_FAILED);
            throw e;
        }
    }
}
