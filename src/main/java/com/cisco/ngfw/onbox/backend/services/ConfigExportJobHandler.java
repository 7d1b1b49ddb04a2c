/*
 * Cleans up after an export that did not finish. restore looks up the most recent export job
 * history and, only if that record is still IN_PROGRESS, resets the configured temporary export
 * directory. getJobExecutionClass ties this handler to ScheduleConfigExport jobs.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.cfgimpexp.ConfigExportJobStatus;
import com.cisco.ngfw.onbox.models.cfgimpexp.ScheduleConfigExport;
import com.cisco.ngfw.onbox.utils.security.FileUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ConfigExportJobHandler implements JobRestore {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigExportJobHandler.class);

    /**
     * Temporary export directory; restore empties it when the latest export was left in progress.
     */
    @Value("${ConfigImportExport.export.tmp.files}")
    protected String configExportTmpFilesDirPath;
    JobHistoryEntityRepository jobHistoryEntityRepository;

    @Autowired
    public ConfigExportJobHandler(final JobHistoryEntityRepository jobHistoryEntityRepository) {
        this.jobHistoryEntityRepository = jobHistoryEntityRepository;
    }

    @Override
    public void restore() {
        ConfigExportJobStatus configExportJobStatus = jobHistoryEntityRepository.findLatestJobHistory(
                ConfigExportJobStatus.class);
        // Only the latest export record is checked, so older unfinished records, or a latest
        // record in any other state, leave the directory untouched.
        if (null != configExportJobStatus
                && configExportJobStatus.getStatus() == JobHistoryEntity.JobHistoryStatus.IN_PROGRESS) {
            LOGGER.info("onServerStartup - starts, job status is " + configExportJobStatus.getStatus());
            // An empty path gives nothing to clean, so it is reported as an error instead.
            if (!StringUtils.isEmpty(this.configExportTmpFilesDirPath)) {
                LOGGER.info("export job was in progress, cleaning up tmp files directory");
                File tmpDir = new File(this.configExportTmpFilesDirPath);
                // A directory that does not exist is skipped, since there is nothing to reset.
                if (tmpDir.exists()) {
                    try {
                        // Clean up the temporary files left over from the interrupted export.
                        FileUtil.resetDirectory(tmpDir);
                    } catch (IOException e) {
                        // The IOException is logged with its message and stack trace but not
                        // rethrown, so a failed cleanup does not stop restore from finishing.
                        LOGGER.error("failed to clean up tmp config export directory " + tmpDir.getAbsolutePath());
                        LOGGER.error(e.getMessage());
                        LOGGER.error(ExceptionUtils.getStackTrace(e));
                    }
                }
            } else {
                LOGGER.error(
                        "configExportTmpFilesDirPath should not be empty. Running export later will likely fail.");
            }
        }
        LOGGER.info("onServerStartup - ends");
    }

    @Override
    public Class<? extends JobExecution> getJobExecutionClass() {
        return ScheduleConfigExport.class;
    }
}
