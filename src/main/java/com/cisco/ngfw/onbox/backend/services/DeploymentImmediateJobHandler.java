/*
 * Recovers deployments left mid-run: restore finds incomplete deployment statuses in the DEPLOYING
 * state and handles each one in turn. For each status, it records a failure message and sets
 * DEPLOY_FAILED. It then rolls back synced objects using a context built from the status's
 * deployment ID and clears the last deployed configuration checksum. When force-refresh was
 * requested, it saves the failed configuration and restores the database backup. Finally it
 * prepares the CLI command directory and marks objects for deployment as aborted. Statuses in any
 * other state, such as QUEUED, are left untouched.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.pjb.PerlSyncer;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.cli.deployment.common.LinaCliCommandFileWriter;
import com.cisco.ngfw.onbox.deploy.DeploymentDbBackupRestoreService;
import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.deploy.utils.SyncToPerlUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.DeploymentImmediate;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentStatusMessage;
import com.cisco.ngfw.onbox.models.JobExecution;

import org.springframework.stereotype.Component;

@Component
public class DeploymentImmediateJobHandler implements JobRestore{

    private final PerlSyncer perlSyncer;
    private final DeploymentUtils deploymentUtils;
    private final DeploymentRepository deploymentRepository;
    private final DeploymentDbBackupRestoreService deploymentDbBackupRestoreService;
    private final LinaCliCommandFileWriter linaCliCommandFileWriter;
    private final ConfigurationEntityRepository configurationEntityRepository;

    public DeploymentImmediateJobHandler(PerlSyncer perlSyncer, DeploymentUtils deploymentUtils,
            DeploymentRepository deploymentRepository,
            DeploymentDbBackupRestoreService deploymentDbBackupRestoreService,
            LinaCliCommandFileWriter linaCliCommandFileWriter,
            ConfigurationEntityRepository configurationEntityRepository) {
        this.perlSyncer = perlSyncer;
        this.deploymentUtils = deploymentUtils;
        this.deploymentRepository = deploymentRepository;
        this.deploymentDbBackupRestoreService = deploymentDbBackupRestoreService;
        this.linaCliCommandFileWriter = linaCliCommandFileWriter;
        this.configurationEntityRepository = configurationEntityRepository;
    }

    public Class<? extends JobExecution> getJobExecutionClass() {
        // Ties this restore handler to DeploymentImmediate job executions.
        return DeploymentImmediate.class;
    }

    public void restore() {
        failExistingStuckDeployment();
    }

    
    /**
     * Marks the existing stuck deployment as failed and performs rollback operation for all the 
     * entities modified as part of deployment.
     */
    private void failExistingStuckDeployment() {
        // Only DEPLOYING statuses are treated as stuck; an empty result does nothing.
        deploymentRepository.getIncompleteDeploymentStatuses().stream()
                .filter(status -> status.getState() == DeploymentStatus.DeploymentState.DEPLOYING)
                .forEach(this::failDeploymentAndRollbackEntities);
    }

    /**
     * Marks the existing stuck deployment as failed and performs rollback operation for all the 
     * entities modified as part of deployment.
     */
    private void failDeploymentAndRollbackEntities(DeploymentStatus status) {
        // The steps run in this fixed order with no catch, so an exception stops the remaining
        // steps for this status and for any later statuses in the stream.
        setFailedStatus(status);
        rollbackSyncedObject(prepareDeploymentCtx(status));
        updateDeploymentInfo();
        handleFrd(status);
        linaCliCommandFileWriter.prepareDeployCliDirectory();
        deploymentRepository.markObjectsForDeploymentAborted();
    }

    
    /**
     * Marks the current stuck deployment status as failed.
     */
    private void setFailedStatus(DeploymentStatus status){
        // The message text comes from the DEPLOY.unfinished key and carries the status's start
        // time as its timestamp.
        DeploymentStatusMessage failDeploymentMsg = new DeploymentStatusMessage(
                new MessageData("DEPLOY.unfinished").getMessage(), status.getStartTime());
        // The state change is made on the passed object, while the message is stored through the
        // repository under the status's node ID.
        status.setState(DeploymentStatus.DeploymentState.DEPLOY_FAILED);
        deploymentRepository.addMessageToDeploymentStatus(failDeploymentMsg, status.getNodeId());
    }

    
    /**
     * Rollback any entities synced for deployment to their previous state.
     */
    private void rollbackSyncedObject(FTDDeploymentContext deploymentContext) {
        // A new SyncToPerlUtils is built for each status, bound to that status's deployment
        // context.
        SyncToPerlUtils syncToPerlUtils = new SyncToPerlUtils(perlSyncer, configurationEntityRepository, deploymentRepository,
                deploymentContext);
        syncToPerlUtils.rollbackSyncedObjects();
    }

    /**
     * Sets the latest deployed configuration checksum to null.
     */
    private void updateDeploymentInfo() {
        // Read-modify-write of the DeploymentInfo returned by the repository; only the checksum
        // field changes.
        DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
        deploymentInfo.setLastDeployedConfigChecksum(null);
        deploymentRepository.updateDeploymentInfo(deploymentInfo);
    }
    
    
    /**
     * Prepares a FTD deployment context by setting the required information.
     */
    private FTDDeploymentContext prepareDeploymentCtx(DeploymentStatus status) {
        FTDDeploymentContext deploymentContext = new FTDDeploymentContext();
        deploymentContext.setDeploymentId(status.getDeploymentId());
        // Both deployment target flags are turned on, so the rollback context is not limited to
        // either target. The framework version comes from DeploymentUtils.
        deploymentContext.setDeployToSnort(true);
        deploymentContext.setDeployToLina(true);
        deploymentContext.setDeployFrameworkVersion(deploymentUtils.getDeployFrameworkVersion());
        return deploymentContext;
    }
    
    
    /**
     * Saves the current failed configurations and restores the most recent configuration if forced 
     * refresh mode is enabled for the current stuck deployment.
     */
    private void handleFrd(DeploymentStatus status) {
        // Saving runs first, so a copy of the failed configuration is kept before restore() runs.
        // Without force-refresh, neither step happens.
        if (status.isForceRefreshDeploymentData()) {
            deploymentDbBackupRestoreService.saveFailedConfig();
            deploymentDbBackupRestoreService.restore();
        }
    }

}
