package com.cisco.ngfw.onbox.backend.repositories.schedulers.update.sru;

import com.cisco.ngfw.onbox.backend.jobs.NgfwJob;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.services.DeploymentService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.lsp.service.LspUpdateHandler;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentType;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.SRUImmediateJobType;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Optional;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for rule update jobs. Subclasses call the steps below, which pick the Snort3 or legacy
 * handler and record each step's message in the job history.
 */
public abstract class SRUUpdateJob<T extends JobExecution<S>, S extends JobHistoryEntity> extends NgfwJob<T, S> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SRUUpdateJob.class);

    @Autowired
    SRUUpdateHandler sruUpdateHandler;

    @Autowired
    DeploymentService deploymentService;

    @Autowired
    LspUpdateHandler lspUpdateHandler;

    @Autowired
    SnortRepository snortRepository;

    @Autowired
    HAStatusRepository haStatusRepository;

    public abstract boolean run(T jobExecution, S jobHistory, JobExecutionContext context) throws
            JobExecutionException;

    /**
     * By selecting the appropriate handler to download files, updates the job history that is created.
     * @return status = false if execute download fails as installation cannot proceed with the undownloaded files
     *                = true if download is successful and installation can proceed
     */
    protected boolean executeDownload(){
        // The initial value is always overwritten by one of the branches below.
        Map.Entry<String, JobHistoryEntity.JobHistoryStatus> downloadMsg = new AbstractMap.SimpleEntry<>(" ",
                JobHistoryEntity.JobHistoryStatus.FAILED);
        // The Snort3 check is made at each call, so download and install could use different
        // handlers if the setting changes between them.
        if (snortRepository.isSnort3Enabled()) {
            downloadMsg = lspUpdateHandler.executeDownload();
        } else {
            downloadMsg = sruUpdateHandler.executeDownload();
        }
        updateJobHistoryMessage(downloadMsg.getKey());
        // Any status except FAILED counts as success, including IN_PROGRESS.
        return (downloadMsg.getValue() != JobHistoryEntity.JobHistoryStatus.FAILED);
    }

    /**
     * By selecting the appropriate handler to install files, updates the job history that is created.
     * @return status = false if execute install fails and deployment of a new policy cannot proceed.
     *                = true if installation is complete and the new policy can be deployed as necessary
     */
    protected boolean executeUpdate(boolean forceUpdate, SRUImmediateJobType currentSRUJobType, String jobHistoryUuid){
        Map.Entry<String, JobHistoryEntity.JobHistoryStatus> updateMsg = null;
        if (snortRepository.isSnort3Enabled()) {
            // A null file means the handler picks the package itself, as opposed to the manual
            // job's uploaded file.
            updateMsg = lspUpdateHandler.executeUpdate(forceUpdate, jobHistoryUuid, null);
        } else {
            updateMsg = sruUpdateHandler.executeUpdate(forceUpdate, currentSRUJobType, jobHistoryUuid, null);
        }
        // UPDATE JOB HISTORY!!!
        if ((updateMsg.getValue() != JobHistoryEntity.JobHistoryStatus.IN_PROGRESS) &&
            (updateMsg.getValue() != JobHistoryEntity.JobHistoryStatus.SUCCESS)) {
            // failed to install
            updateJobHistoryMessage(updateMsg.getKey());
            return false;
        }
        updateJobHistoryMessage(updateMsg.getKey()); // Rule update successful
        return true;
    }

    /**
     * Checks the feasibility to deploy the appropriate policy. i.e., If HA is enabled, deploy is only
     * triggered on the Active node.
     * i.e., If HA is disabled, the deploy is always triggered.
     */
    protected void executeDeployment(String user) {
        // As in isNotActiveNode, a missing status counts as active and the deploy is triggered.
        HAStatus haStatus = haStatusRepository.getEntity("default", RepositoryParam.internal());
        if (haStatus == null) {
            startDeployment(user);
            return;
        }
        // Any other node state, including standby, is skipped and records only a message key.
        switch (haStatus.getNodeState()) {
            case HA_ACTIVE_NODE:
            case SINGLE_NODE:
                startDeployment(user);
                break;
            default:
                LOGGER.info("Triggering auto deploy skipped as it is Standby device");
                updateJobHistoryMessage("VAL.sruUpdateError_16");
                break;
        }

    }

    private void startDeployment(String user) {
        LOGGER.info("Triggering an automatic deployment after Rule Update");
        // The casts are needed because the fluent setters return the base parameter type.
        // forceOperation(true) marks this deployment as forced.
        ServiceParam serviceParam = new ServiceParam().userName(user)
                .forceOperation(true);
        try {
            deploymentService.scheduleDeployment("Automatic Deployment (VDB/Rule Update)",
                    DeploymentType.NEW, new DeploymentStatus(), DeploymentStatus.class, serviceParam);
            LOGGER.info("Successfully scheduled Rule Update automatic deployment");
        } catch (ApplicationException | NGFWApplicationException ae) {
            LOGGER.info("Rule Update automatic deployment will not be scheduled:" + ae.getMessage());
        }
    }

    /**
     * returns true if the HA status is known and the node is neither the HA active node nor a single node
     */
    public boolean isNotActiveNode() {
        // A missing HA status counts as active, so cron jobs still run when the status is unknown.
        return Optional.ofNullable(haStatusRepository.getEntity("default", RepositoryParam.internal()))
                .filter(haStatus -> haStatus.getNodeState() != HANodeState.HA_ACTIVE_NODE
                        && haStatus.getNodeState() != HANodeState.SINGLE_NODE).isPresent();
    }

}
