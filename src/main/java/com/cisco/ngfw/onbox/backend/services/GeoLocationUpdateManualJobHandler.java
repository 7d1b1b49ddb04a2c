/*
 * After the database has been restored from a backup, creates one immediate
 * GeoLocationUpdateManual job. restore() asks BackupRestoreUtils for the restore state using the
 * management repository. Any state other than NONE leads to a job named for the post-restore
 * update, owned by system-user and typed IMMEDIATE, which is passed to jobExecutionService.create.
 * A NONE state does nothing. Exceptions from the state check reach the caller unchanged, while a
 * failure to create the job is only logged.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.GeoLocationUpdateManual;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 *
 * Geolocation update, immediate type is one-time job scheduled to trigger after restore.
 *
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class GeoLocationUpdateManualJobHandler implements JobRestore {
    private static final Logger LOGGER = LoggerFactory.getLogger(GeoLocationUpdateManualJobHandler.class);

    private ManagementEntityRepository managementEntityRepository;
    private JobExecutionService jobExecutionService;

    /**
     * Spring supplies both the repository used for the restore check and the job service.
     */
    @Autowired
    public GeoLocationUpdateManualJobHandler(ManagementEntityRepository managementEntityRepository,
                                             JobExecutionService jobExecutionService) {
        this.managementEntityRepository = managementEntityRepository;
        this.jobExecutionService = jobExecutionService;
    }

    @Override
    public void restore() {
        BackupStateType dbRestoredFromBackup = BackupStateType.NONE;
        // An exception from the state check is rethrown as is, so restore() stops before any job
        // is built.
        try {
            dbRestoredFromBackup = BackupRestoreUtils.isDatabaseRestoredFromBackup(managementEntityRepository);
        } catch (Exception e) {
            throw e;
        }
        RepositoryParam repositoryParam = new RepositoryParam();
        // Any restore state other than NONE counts; the exact value is not checked further.
        if (dbRestoredFromBackup != BackupStateType.NONE) {
            LOGGER.info("The Database was restored from a back-up, hence performing post restore tasks");
            LOGGER.info("Triggering an automatic GeoLocation update after Restore");

            GeoLocationUpdateManual restoreGeoLocationUpdateManual = new GeoLocationUpdateManual();
            restoreGeoLocationUpdateManual.setName("Automatic_GeoLocation_Update_after_Restore");
            restoreGeoLocationUpdateManual.setUser("system-user");
            // IMMEDIATE is set before create so the service receives a complete job object.
            restoreGeoLocationUpdateManual.setScheduleType(JobExecutionType.IMMEDIATE);
            try {
                // Every call that sees a restored state submits a new job object through create;
                // nothing is looked up or reused.
                jobExecutionService.create(GeoLocationUpdateManual.class, restoreGeoLocationUpdateManual, new ServiceParam());
                LOGGER.info("Successfully triggered automatic GeoLocation update after Restore");
            } catch (NGFWApplicationException e) {
                // The failure is logged and swallowed, so restore() still returns normally.
                LOGGER.error("GeoLocation update after Restore failed:" + e.getMessage());
            }
        }
    }

    /**
     *
     * Returns the job execution class of GeoLocationUpdateManual.
     *
     * @return job execution class.
     */
    @Override
    public Class<? extends JobExecution> getJobExecutionClass() {
        // Lets callers match this handler to GeoLocationUpdateManual jobs.
        return GeoLocationUpdateManual.class;
    }
}
