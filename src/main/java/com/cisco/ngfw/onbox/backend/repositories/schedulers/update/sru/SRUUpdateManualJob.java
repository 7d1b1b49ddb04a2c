/*
 * Installs a rule package uploaded by the user, with no download, HA check or deployment. It calls
 * the Snort 3 handler or the SRU handler directly instead of the shared install helper, so that
 * the uploaded package name reaches the installer. It treats IN_PROGRESS or SUCCESS as success.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.update.sru;

import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.JobHistorySruUpdate;
import com.cisco.ngfw.onbox.models.SRUImmediateJobType;
import com.cisco.ngfw.onbox.models.SRUUpdateManual;

import java.util.Map;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SRUUpdateManualJob extends SRUUpdateJob<SRUUpdateManual, JobHistorySruUpdate> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SRUUpdateJob.class);

    /**
     * SRUManualUpdate: This handler installs the rule package file uploaded by the user,
     * using the Snort3 handler when Snort3 is enabled.
     */
    @Override
    public boolean run(SRUUpdateManual sruUpdateManual, JobHistorySruUpdate jobHistory, JobExecutionContext context) {
        SRUImmediateJobType currentSRUJobType = sruUpdateManual.getSruImmediateJobType();
        boolean forceUpdate = sruUpdateManual.isForceUpdate();
        boolean jobSuccessful = true;
        String fileNameToInstall = sruUpdateManual.getPackageName();
        String uuid = jobHistory.getUuid();

        Map.Entry<String, JobHistoryEntity.JobHistoryStatus> updateMsg = null;
        // Picks the handler the same way as the base class helper; the Snort 3 call takes no job
        // type.
        if (snortRepository.isSnort3Enabled()) {
            updateMsg = lspUpdateHandler.executeUpdate(forceUpdate, uuid, fileNameToInstall);
        } else {
            updateMsg = sruUpdateHandler.executeUpdate(forceUpdate, currentSRUJobType, uuid, fileNameToInstall);
        }
        // UPDATE JOB HISTORY!!!
        if ((updateMsg.getValue() != JobHistoryEntity.JobHistoryStatus.IN_PROGRESS) &&
            (updateMsg.getValue() != JobHistoryEntity.JobHistoryStatus.SUCCESS)) {
            // failed to install
            LOGGER.error("Install of rule package failed");
            // Whatever the outcome, the handler's message is written to the job history; only the
            // returned flag differs.
            updateJobHistoryMessage(updateMsg.getKey());
            jobSuccessful = false;
        } else {
            //Rule update successful
            updateJobHistoryMessage(updateMsg.getKey());
        }
        // False only when the handler reported neither IN_PROGRESS nor SUCCESS.
        return jobSuccessful;
    }
}
