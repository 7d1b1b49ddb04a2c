/*
 * Runs a rule update requested on demand, either from the UI or as an OOB update. A UI request
 * downloads the package, installs it without forcing and deploys only if asked. An OOB request
 * skips the download, uses the request's force flag and always deploys. Each step runs only after
 * the previous one succeeded.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.update.sru;

import com.cisco.ngfw.onbox.models.JobHistorySruUpdate;
import com.cisco.ngfw.onbox.models.SRUImmediateJobType;
import com.cisco.ngfw.onbox.models.SRUUpdateImmediate;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SRUUpdateImmediateJob extends SRUUpdateJob<SRUUpdateImmediate, JobHistorySruUpdate> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SRUUpdateImmediateJob.class);

    /**
     * This is the common handler to execute rule updates triggered from UI or from OOB.
     * OOB updates skip the cloud download and are always followed by a deployment.
     */
    @Override
    public boolean run(SRUUpdateImmediate sruUpdateImmediate, JobHistorySruUpdate jobHistory,
                    JobExecutionContext context) {
        SRUImmediateJobType currentSRUJobType = sruUpdateImmediate.getSruImmediateJobType();
        // OOB updates deploy regardless of the request's deploy flag.
        boolean deployAfterUpdate = (currentSRUJobType == SRUImmediateJobType.SRU_OOB_UPDATE)
                || sruUpdateImmediate.isDeployAfterUpdate();
        boolean forceUpdate = false;
        boolean download = true;
        // Starts true so that an OOB run, which skips the download, proceeds straight to the
        // install.
        boolean jobSuccessful = true;
        if (SRUImmediateJobType.SRU_OOB_UPDATE == sruUpdateImmediate.getSruImmediateJobType()) {
            LOGGER.info("Updating Rule Update from OOB, cloud download skipped. ForcedUpdate?:"
                    + sruUpdateImmediate.isForceUpdate());
            forceUpdate = sruUpdateImmediate.isForceUpdate();
            download = false;
        }
        if (download) {
            LOGGER.info("Updating Rule Update triggered by UI. Deploy after update is set to "
                    + deployAfterUpdate);
            jobSuccessful = executeDownload();
        }
        if (jobSuccessful) {
            jobSuccessful = executeUpdate(forceUpdate, currentSRUJobType, jobHistory.getUuid());
        }
        if (jobSuccessful && deployAfterUpdate) {
            // Unlike the cron job, there is no standby check before the install; the deployment
            // step itself skips standby nodes.
            executeDeployment(sruUpdateImmediate.getUser());
        }
        return jobSuccessful;
    }
}
