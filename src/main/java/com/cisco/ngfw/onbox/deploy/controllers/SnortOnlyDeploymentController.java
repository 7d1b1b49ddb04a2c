/*
 * Runs a deployment limited to the IntrusionPolicy, IntrusionSettings and IPSVariables config
 * types through a fixed sequence of tasks. init builds a new context from the work item and stores
 * it in the inherited context field, marks the status QUEUED and saves it, and sets the deployment
 * flags. execute then hands the tasks one at a time to the inherited doSerially, and cleanup
 * clears the cached deployment data before running the success or failure handling. execute and
 * cleanup both read the context, so init must run first.
 */
package com.cisco.ngfw.onbox.deploy.controllers;

import com.cisco.ngfw.onbox.deploy.DeploymentWork;
import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.deploy.tasks.CalculateDeltaTask;
import com.cisco.ngfw.onbox.deploy.tasks.ChangeStateToCommittedTask;
import com.cisco.ngfw.onbox.deploy.tasks.ChangeStateToDeployingTask;
import com.cisco.ngfw.onbox.deploy.tasks.CreateDeploymentArchiveTask;
import com.cisco.ngfw.onbox.deploy.tasks.DeploymentDbInitTask;
import com.cisco.ngfw.onbox.deploy.tasks.ExportApplyerVersionInfoDeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.ExportDeploymentMetadataDeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.ExportMultiDeviceDeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.ExportSSPConfigDeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.FixPermissionsTask;
import com.cisco.ngfw.onbox.deploy.tasks.NextDeploymentConfigurator;
import com.cisco.ngfw.onbox.deploy.tasks.PendingChangesTask;
import com.cisco.ngfw.onbox.deploy.tasks.PolicyApplyTask;
import com.cisco.ngfw.onbox.deploy.tasks.RequiredPackagesExportTask;
import com.cisco.ngfw.onbox.deploy.tasks.ResumeHATask;
import com.cisco.ngfw.onbox.deploy.tasks.SnortExportTask;
import com.cisco.ngfw.onbox.deploy.tasks.UpdateCurrentPolicyBundleForSnortOnlyDeployTask;
import com.cisco.ngfw.onbox.deploy.tasks.UserRequestTask;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariables;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionSettings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SnortOnlyDeploymentController extends FTDDeploymentController {
    /**
     * The same set instance is given to every context built by init as its include filter, so
     * these three types are the only ones named for deployment.
     */
    public static final Set<Class<? extends ConfigEntity>> snortOnlyObjectTypesToDeploy = new HashSet<>(
            Arrays.asList(IntrusionPolicy.class, IntrusionSettings.class, IPSVariables.class));
    private static Logger logger = LoggerFactory.getLogger(SnortOnlyDeploymentController.class);

    /**
     * Used only on success, to reset the policy configuration once cleanup reports the deployment
     * worked.
     */
    @Autowired
    private NextDeploymentConfigurator deploymentConfigurator;

    /**
     * The new context is assigned to the shared field before the status is changed, so the status
     * written to the repository is the one that execute and cleanup later read. Snort is on, Lina
     * is off, and the deployment is a delta.
     */
    public void init(DeploymentWork work) throws DeploymentException {
        FTDDeploymentContext deploymentContext = initContextFromWork(work);
        this.context = deploymentContext;
        deploymentContext.setDeployToSnort(true);
        deploymentContext.setDeployToLina(false);
        deploymentContext.setDeltaDeployment(true);
        deploymentContext.setDeployFrameworkVersion(deploymentUtils.getDeployFrameworkVersion());
        deploymentContext.setLinaOnlyDeployment(false);
        // The status is saved as QUEUED right away, before any task runs.
        this.context.getDeploymentStatus().setState(DeploymentStatus.DeploymentState.QUEUED);
        deploymentRepository.updateDeploymentStatus(this.context.getDeploymentStatus());
        // The exclude filter is cleared and the include filter is set to the three snort-only
        // types, so the type selection comes from a single list.
        deploymentContext.setObjectTypesToExcludeFromDeploy(null);
        deploymentContext.setObjectTypesToIncludeInDeploy(snortOnlyObjectTypesToDeploy);
        this.context.setSkipHaObjectsOnStateChange(false);
        this.context.setSkipDeployedConfigChecksum(true);
        this.context.setAddFdmFiles(false);
        this.context.setPackDiskFiles(false);
    }

    /**
     * A new context is built for each call. The status is looked up by the UUID carried in the
     * work item, and only the snort-only flag is set here; init sets the other flags.
     */
    private FTDDeploymentContext initContextFromWork(DeploymentWork work) {
        FTDDeploymentContext deploymentContext = new FTDDeploymentContext();
        deploymentContext.setDeploymentId(work.getDeploymentId());
        DeploymentStatus deploymentStatus = deploymentUtils.getDeploymentStatus(work.getDeploymentStatusUuid());
        deploymentContext.setDeploymentStatus(deploymentStatus);
        deploymentContext.setSnortOnlyDeployment(true);
        return deploymentContext;
    }

    /**
     * Does no work and returns DEPLOYED for any work item.
     */
    public DeploymentStatus.DeploymentState resume(DeploymentWork work) throws InterruptedException {
        logger.info("Snort only lightweight deployment, nothing to resume");
        return DeploymentStatus.DeploymentState.DEPLOYED;
    }

    /**
     * On a DeploymentException the context status is set to DEPLOY_FAILED before the exception is
     * rethrown. A later handleFailure then finds it already failed and keeps that state.
     */
    public void execute() throws DeploymentException {
        try {
            executeOptimizedTaskOrder();
        } catch (DeploymentException e) {
            logger.error("Failed to complete deployment \n", e);
            this.context.getDeploymentStatus().setState(DeploymentStatus.DeploymentState.DEPLOY_FAILED);
            throw e;
        }
    }

    /**
     * Each doSerially call gets a one-element array, so the order of the calls below fixes the
     * order in which tasks run. The state moves to deploying near the start and to committed only
     * as the last step.
     */
    private void executeOptimizedTaskOrder() {
        doSerially(this.context, new Class[]
                { PendingChangesTask.class });
        doSerially(this.context, new Class[]
                { ChangeStateToDeployingTask.class });
        doSerially(this.context, new Class[]
                { CalculateDeltaTask.class });
        doSerially(this.context, new Class[]
                { SnortExportTask.class });
        doSerially(this.context, new Class[]
                { DeploymentDbInitTask.class });
        doSerially(this.context, new Class[]
                { UserRequestTask.class });
        doSerially(this.context, new Class[]
                { RequiredPackagesExportTask.class });
        doSerially(this.context, new Class[]
                { ExportSSPConfigDeployTask.class });
        doSerially(this.context, new Class[]
                { ExportMultiDeviceDeployTask.class });
        doSerially(this.context, new Class[]
                { ExportDeploymentMetadataDeployTask.class });
        doSerially(this.context, new Class[]
                { ExportApplyerVersionInfoDeployTask.class });
        doSerially(this.context, new Class[]
                { CreateDeploymentArchiveTask.class });
        // Policy apply comes after the archive is created, and the permissions and policy-bundle
        // updates come after apply.
        doSerially(this.context, new Class[]
                { PolicyApplyTask.class });
        doSerially(this.context, new Class[]
                { FixPermissionsTask.class });
        doSerially(this.context, new Class[]
                { UpdateCurrentPolicyBundleForSnortOnlyDeployTask.class });
        doSerially(this.context, new Class[]
                { ResumeHATask.class });
        doSerially(this.context, new Class[]
                { ChangeStateToCommittedTask.class });
    }

    /**
     * The "deployment-data" cache entry is removed whatever the outcome, before the success or
     * failure path runs.
     */
    public void cleanup(boolean isSuccess, Throwable ex) {
        logger.info("Performing clean up of deployment with success = {}", isSuccess);
        ngfwCache.removeKey("deployment-data");
        if (!isSuccess) {
            handleFailure(ex);
        } else {
            handleSuccess();
        }
    }

    protected void handleSuccess() {
        this.deploymentConfigurator.resetPolicyConfiguration();
    }

    /**
     * If the context has no status, it is loaded from the repository by deployment id. A
     * DEPLOY_TIMEOUT or DEPLOY_FAILED state is kept, and any other state becomes DEPLOY_FAILED.
     * For example, DEPLOYING becomes DEPLOY_FAILED, while DEPLOY_TIMEOUT stays as it is.
     */
    protected void handleFailure(Throwable ex) {
        DeploymentStatus status = null == this.context.getDeploymentStatus() ?
                this.deploymentRepository.getDeploymentStatusByDeploymentId(this.context.getDeploymentId()) :
                this.context.getDeploymentStatus();
        if (!DeploymentStatus.DeploymentState.DEPLOY_FAILED.equals(status.getState())
                && !DeploymentStatus.DeploymentState.DEPLOY_TIMEOUT.equals(status.getState())) {
            status.setState(DeploymentStatus.DeploymentState.DEPLOY_FAILED);
        }
        // The helper's returned status replaces the local one and is stored back in the context,
        // so later readers see the exception message.
        status = updateDeploymentStatusWithExceptionMessage(status, ex);
        this.context.setDeploymentStatus(status);
        this.deploymentRepository.markObjectsForDeploymentAborted();
    }
}
