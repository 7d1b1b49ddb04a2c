/*
 * A schedule handler that exports the device configuration through the bean named
 * configFileExporter, passing the masked flag taken from the schedule. The result is kept as a
 * single job history entry, SUCCESS with a message or FAILED with a message key, and is also
 * written to the server log.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers;

import com.cisco.ngfw.onbox.backend.services.Exporter;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ExportConfigJobHistory;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.ScheduleExportConfig;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class ExportConfigManager extends ScheduleHandler<ScheduleExportConfig, ExportConfigJobHistory> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportConfigManager.class);
    private static final int TOTAL_EXPORT_CONFIG_JOBS_HISTORY = 1;
    private static final String EXPORT_CONFIG_JOB_SUCCESS_MSG = "The export config file successfully completed";

    private boolean masked;

    @Autowired
    @Qualifier("configFileExporter")
    private Exporter<File> exporter;

    public ExportConfigManager(final ScheduleExportConfig scheduleExportConfig) {
        super(scheduleExportConfig, ExportConfigJobHistory.class);
        // The flag is read once, when the handler is built, and is the value used on every later
        // execute.
        this.masked = scheduleExportConfig.isMasked();
    }

    @Override
    protected int getTotalJobsToStoreInHistory() {
        return TOTAL_EXPORT_CONFIG_JOBS_HISTORY;
    }

    @Override
    protected void execute() {
        try {
            exporter.export(this.masked);
            logStatus(EXPORT_CONFIG_JOB_SUCCESS_MSG, JobHistoryEntity.JobHistoryStatus.SUCCESS);
        } catch (NGFWApplicationException e) {
            // Only NGFWApplicationException is caught; any other exception leaves execute without
            // a status being recorded here. The stored message is a key, not display text.
            logStatus("VAL.failedToExportConfig", JobHistoryEntity.JobHistoryStatus.FAILED);
        }
    }

    /**
     * Writes the same text to the job history and to the server log, so both show the same
     * outcome.
     */
    private void logStatus(String msg, JobHistoryEntity.JobHistoryStatus status) {
        logStatusMessage(msg, status);
        LOGGER.info(msg);
    }
}
