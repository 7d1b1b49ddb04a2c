/*
 * Re-registers each stored backup schedule with the job execution service when restore() runs,
 * acting as the JobRestore handler for BackupScheduled. restore() reads all schedules through
 * getAllBackupSchedules using internal repository parameters, then passes them back to
 * jobExecutionService.update one at a time. A failed read gives null and ends the restore without
 * further work. A failed update is logged and the loop moves on to the next schedule.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.BackupScheduled;
import com.cisco.ngfw.onbox.models.JobExecution;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Scheduler for backup cron job.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BackupCronJobHandler implements JobRestore {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupCronJobHandler.class);

    private JobExecutionService jobExecutionService;

    /**
     * Spring injects the job execution service here; it is the only collaborator this handler
     * uses.
     */
    @Autowired
    public BackupCronJobHandler(JobExecutionService jobExecutionService) {
        this.jobExecutionService = jobExecutionService;
    }

    /**
     *
     * Restore backup schedules, if any.
     *
     */
    @Override
    public void restore() {
        ServiceParam serviceParam = new ServiceParam();
        // Seeds the lookup with the settings from RepositoryParam.internal() instead of leaving
        // the parameter set empty.
        serviceParam.copyParamsFrom(RepositoryParam.internal());

        EntityList<BackupScheduled> backupSchedules = getAllBackupSchedules(serviceParam);
        // Null means the lookup threw and has already been logged. An empty list just makes the
        // loop below do nothing.
        if (backupSchedules == null) {
            return;
        }
        backupSchedules.getEntities().forEach(backupScheduled -> {
            try {
                LOGGER.info("Restarting recurring Backup task");
                // Each update gets a new ServiceParam, not the internal one used for the lookup.
                jobExecutionService.update(BackupScheduled.class, backupScheduled, new ServiceParam());
            } catch (NGFWApplicationException e) {
                // Catching the exception per schedule keeps one failure from stopping the rest.
                // Only the message is logged, not the stack trace.
                LOGGER.error("Failed to restore backup:" + e.getMessage());
            }
        });
    }

    /**
     *
     * Return JobExecution class for backup.
     *
     * @return JobExecution class
     */
    @Override
    public Class<? extends JobExecution> getJobExecutionClass() {
        return BackupScheduled.class;
    }

    /**
     *
     * Retrieve all the backup schedules.
     * Schedules persisted in job execution repository.
     *
     * @param  serviceParam : service parameter
     * @return {@link EntityList}
     */
    private EntityList<BackupScheduled> getAllBackupSchedules(ServiceParam serviceParam) {
        // Starts as null so that a caught exception leaves null for restore() to test.
        EntityList<BackupScheduled> backupScheduledEntityList = null;
        try{
            backupScheduledEntityList = jobExecutionService.getAll(BackupScheduled.class, serviceParam);
        } catch (NGFWApplicationException e) {
            LOGGER.error("Cannot retrieve schedule for backup task: " + e.getMessage());
        }
        return backupScheduledEntityList;
    }

}
