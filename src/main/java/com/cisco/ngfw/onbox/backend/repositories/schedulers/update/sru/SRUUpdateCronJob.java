/*
 * Runs a scheduled rule update as a Quartz job. On a node whose HA status marks it as not active,
 * it only records a skip message. Otherwise it downloads the package, installs it and, when the
 * schedule asks, schedules a deployment. Each step runs only if the one before it succeeded, and
 * only the download and install outcomes decide the returned result.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.update.sru;

import com.cisco.ngfw.onbox.models.JobHistorySruUpdate;
import com.cisco.ngfw.onbox.models.SRUImmediateJobType;
import com.cisco.ngfw.onbox.models.SRUUpdateSchedule;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SRUUpdateCronJob extends SRUUpdateJob<SRUUpdateSchedule, JobHistorySruUpdate> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SRUUpdateCronJob.class);

    /**
     * Runs a scheduled Rule Update: downloads the package, installs it and, if configured,
     * triggers a deployment. Skipped on a standby node.
     */
    @Override
    public boolean run(SRUUpdateSchedule sruUpdateSchedule, JobHistorySruUpdate jobHistory,
                    JobExecutionContext context) {
        if (this.isNotActiveNode()) {
            updateJobHistoryMessage("Rule pack update skipped as it is Standby device");
            // A skipped run is reported as successful.
            return true;
        }
        SRUImmediateJobType currentSRUJobType = SRUImmediateJobType.SRU_UPDATE;
        boolean deployAfterUpdate = sruUpdateSchedule.isDeployAfterUpdate();
        LOGGER.info("Updating Rule Update triggered by UI. Deploy after update is set to "
                + deployAfterUpdate);
        boolean jobSuccessful = executeDownload();
        if (jobSuccessful) {
            // Scheduled runs never force the install.
            jobSuccessful = executeUpdate(false, currentSRUJobType, jobHistory.getUuid());
        }
        if (jobSuccessful && deployAfterUpdate) {
            // Deployment failures are only logged inside the base class, so they never change the
            // returned value.
            executeDeployment(sruUpdateSchedule.getUser());
        }
        return jobSuccessful;
    }
}
