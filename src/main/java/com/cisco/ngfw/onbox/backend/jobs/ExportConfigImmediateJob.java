/*
 * Runs a configuration export as a job. It takes the masked flag from the scheduled execution,
 * passes it to the exporter bean qualified as configFileExporter, and writes a success or failure
 * message into the job history. The job keeps a single history entry.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.backend.services.Exporter;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ExportConfigJobHistory;
import com.cisco.ngfw.onbox.models.ScheduleExportConfig;

import java.io.File;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ExportConfigImmediateJob extends NgfwJob<ScheduleExportConfig, ExportConfigJobHistory> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportConfigImmediateJob.class);
    private static final int TOTAL_EXPORT_CONFIG_JOBS_HISTORY = 1;
    private static final String EXPORT_CONFIG_JOB_SUCCESS_MSG = "The export config file successfully completed";

    @Autowired
    @Qualifier("configFileExporter")
    private Exporter<File> exporter;

    public int getTotalJobsToStoreInHistory() {
        return TOTAL_EXPORT_CONFIG_JOBS_HISTORY;
    }

    @Override
    public boolean run(ScheduleExportConfig jobExecution, ExportConfigJobHistory jobHistory, JobExecutionContext context)
            throws JobExecutionException {
        // Only NGFWApplicationException is turned into a false result with a failure message; any
        // other exception from the exporter propagates out of run.
        try {
            final boolean isMasked = jobExecution.isMasked();
            exporter.export(isMasked);
            updateJobHistoryMessage(EXPORT_CONFIG_JOB_SUCCESS_MSG);
            LOGGER.info(EXPORT_CONFIG_JOB_SUCCESS_MSG);
            return true;
        } catch (NGFWApplicationException e) {
            updateJobHistoryMessage("VAL.failedToExportConfig");
            LOGGER.error("VAL.failedToExportConfig");
            return false;
        }
    }
}
