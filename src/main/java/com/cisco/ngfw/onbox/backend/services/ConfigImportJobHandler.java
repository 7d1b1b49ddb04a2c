/*
 * Finishes off an import that did not complete. restore reads the latest import job history and,
 * when that record is IN_PROGRESS, passes it to processInProgressStatusOnStartup with an internal
 * repository parameter. That step discards pending changes only when the status was marked
 * database-committed, which ScheduleConfigImportImmediateJob.run does before calling the importer.
 * getJobExecutionClass ties this handler to ScheduleConfigImport jobs.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.cfgimpexp.common.ImpexpModelClassProvider;
import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.cfgimpexp.ConfigImportJobStatus;
import com.cisco.ngfw.onbox.models.cfgimpexp.ScheduleConfigImport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ConfigImportJobHandler implements JobRestore {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigImportJobHandler.class);

    private ImpexpModelClassProvider impexpModelClassProvider;
    private JobHistoryEntityRepository jobHistoryEntityRepository;

    @Autowired
    public ConfigImportJobHandler(ImpexpModelClassProvider impexpModelClassProvider,
                                  JobHistoryEntityRepository jobHistoryEntityRepository) {
        this.impexpModelClassProvider = impexpModelClassProvider;
        this.jobHistoryEntityRepository = jobHistoryEntityRepository;
    }

    @Override
    public void restore() {
        // Stays false when there is no history, when the latest job is not in progress, or when
        // cleanup failed; the value is only logged.
        boolean returnValue = false;
        ConfigImportJobStatus configImportJobStatus = jobHistoryEntityRepository.findLatestJobHistory(
                ConfigImportJobStatus.class);
        if (null != configImportJobStatus) {
            LOGGER.info("onServerStartup - starts, job status is " + configImportJobStatus.getStatus());
            if (configImportJobStatus.getStatus() == JobHistoryEntity.JobHistoryStatus.IN_PROGRESS) {
                //Do appropriate job cleanup in the event of failure
                returnValue = processInProgressStatusOnStartup(configImportJobStatus, RepositoryParam.internal());
            }
        }
        LOGGER.info("onServerStartup - ends, returnValue is " + returnValue);
    }

    @Override
    public Class<? extends JobExecution> getJobExecutionClass() {
        return ScheduleConfigImport.class;
    }

    /**
     * Returns true once the check completes, whether or not anything was discarded, and false only
     * if discarding threw. Every Throwable is caught, so a cleanup failure does not stop restore.
     */
    private boolean processInProgressStatusOnStartup(ConfigImportJobStatus configImportJobStatus,
                                                     RepositoryParam<?> repositoryParam) {
        LOGGER.info("processInProgressStatusOnStartup - starts, job status is " +
                configImportJobStatus.getStatus());
        boolean retVal = false;
        try {
            // A null databaseCommitted counts as false, so a status saved without the flag leaves
            // pending changes alone.
            if (configImportJobStatus.getDatabaseCommitted() != null && configImportJobStatus.getDatabaseCommitted()) {
                LOGGER.info("Database transaction was committed during config-import job execution, " +
                        "discarding pending changes...");
                // Discard pending changes left over by the interrupted config-import job.
                this.impexpModelClassProvider.discardPendingChanges(repositoryParam, true);
            }
            retVal = true;
        } catch (Throwable e) {
            LOGGER.error("Error finalizing in-progress ConfigImportJobStatus", e);
        }
        LOGGER.info("processInProgressStatusOnStartup - ends, retVal is " + retVal);
        return retVal;
    }
}
