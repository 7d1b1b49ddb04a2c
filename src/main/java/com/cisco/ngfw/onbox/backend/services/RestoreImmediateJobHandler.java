/*
 * Runs the bookkeeping after the database has been restored from a backup. It pushes the restored
 * web UI certificate to the platform syncer, marks the latest backup job history as successful and
 * records a new restore job history entry. All three steps sit behind
 * backupRestoreUtils.isDatabaseRestoredFromBackup(), and nothing happens when it returns false.
 * The certificate step reads the configuration repository. Both history writes go through the
 * management repository with internal parameters. The restore entry's name comes from the backup
 * entry fetched before it, so that lookup must stay first.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.DateUtils;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryBackup;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.JobHistoryRestore;
import com.cisco.ngfw.onbox.models.PlatformSyncer;
import com.cisco.ngfw.onbox.models.RestoreImmediate;
import com.cisco.ngfw.onbox.models.devicesetting.WebUICertificate;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component
public class RestoreImmediateJobHandler implements JobRestore {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreImmediateJobHandler.class);

    private ConfigurationEntityRepository configurationEntityRepository;
    private PlatformSyncer platformSyncer;
    private BackupRestoreUtils backupRestoreUtils;
    private ManagementEntityRepository managementEntityRepository;
    private JobHistoryEntityRepository jobHistoryEntityRepository;

    /**
     * Spring injects all five collaborators; the constructor only stores them.
     */
    @Autowired
    public RestoreImmediateJobHandler(ConfigurationEntityRepository configurationEntityRepository,
                                      PlatformSyncer platformSyncer,
                                      BackupRestoreUtils backupRestoreUtils,
                                      ManagementEntityRepository managementEntityRepository,
                                      JobHistoryEntityRepository jobHistoryEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.platformSyncer = platformSyncer;
        this.backupRestoreUtils = backupRestoreUtils;
        this.managementEntityRepository = managementEntityRepository;
        this.jobHistoryEntityRepository = jobHistoryEntityRepository;
    }

    @Override
    public void restore() {
        // Uses the injected BackupRestoreUtils instance, whose check returns a boolean.
        if (backupRestoreUtils.isDatabaseRestoredFromBackup()) {
            LOGGER.info("trying to restore webserver certificates");
            // Reads the certificates with a default RepositoryParam rather than the internal
            // parameters used for the history writes.
            EntityList<WebUICertificate> webUICertificateList = configurationEntityRepository.getAll(
                        WebUICertificate.class, new RepositoryParam());
            // The certificate is synced only when exactly one exists. With zero or several, the
            // sync is skipped and nothing is logged.
            if (webUICertificateList.getCount() == 1) {
                // Takes the single entity through the list's iterator and sends it to the syncer.
                platformSyncer.update(WebUICertificate.class, webUICertificateList.getEntities().iterator().next());
                LOGGER.info("syncer called with new WebUICertificate from restore");
            }

            // update the backup history job to success as the backup has been complete
            JobHistoryBackup jobHistory = jobHistoryEntityRepository.findLatestJobHistory(JobHistoryBackup.class);
            // With no backup history, the update is skipped and the restore entry later falls back
            // to the name Unnamed.
            if (jobHistory != null) {
                jobHistory.setStatus(JobHistoryEntity.JobHistoryStatus.SUCCESS);
                jobHistory.setStatusMessage("Backup completed successfully");
                // The end time copies the stored start time, so the entry shows zero duration.
                jobHistory.setEndDateTime(jobHistory.getStartDateTime());
                managementEntityRepository.update(JobHistoryBackup.class, jobHistory, RepositoryParam.internal());
            }

            LOGGER.info("Creating new job history for restore");
            JobHistoryRestore jobHistoryRestore = new JobHistoryRestore();
            // Removes every occurrence of "Backup : " from the backup job name. For example,
            // "Backup : weekly" becomes "Restore: weekly", and a missing history gives "Restore:
            // Unnamed".
            jobHistoryRestore.setJobName("Restore: " +
                    Optional.ofNullable(jobHistory).map(JobHistoryEntity::getJobName).orElse("Unnamed").replace(
                            "Backup : ", ""));
            jobHistoryRestore.setStatus(JobHistoryEntity.JobHistoryStatus.SUCCESS);
            jobHistoryRestore.setStatusMessage("Restored from backup successfully");
            // Start and end times come from two separate calls for the current time.
            jobHistoryRestore.setStartDateTime(DateUtils.getCurrentDateTimeString());
            jobHistoryRestore.setEndDateTime(DateUtils.getCurrentDateTimeString());
            // The restore entry is created even when no backup history was found.
            managementEntityRepository.create(JobHistoryRestore.class, jobHistoryRestore, RepositoryParam.internal());
        }
    }

    @Override
    public Class<? extends JobExecution> getJobExecutionClass() {
        // Reports RestoreImmediate as the job type, although restore() works on job history and
        // certificates rather than RestoreImmediate entities.
        return RestoreImmediate.class;
    }

}
