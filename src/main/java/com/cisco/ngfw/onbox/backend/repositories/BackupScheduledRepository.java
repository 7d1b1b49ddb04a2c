/*
 * Supplies the job-execution hooks for scheduled backups, each run by a BackupManager built from
 * the schedule on the default scheduler id and reported as not interruptible. One-time and
 * recurring schedules keep their futures in separate static slots, selected by schedule type.
 * After startup, orderedPostConstruct restarts the recurring backup task. Its position among
 * ordered startup steps is 100, given both by the annotation and by order().
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.backuprestore.BackupManager;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.models.BackupScheduled;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Backup Scheduled Repository class
 * 
 */
@Component("BackupScheduledRepository")
@Order(100)
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BackupScheduledRepository extends JobExecutionRepository<BackupScheduled>
{
    @Autowired
    protected NgfwTemplate neo4jTemplate;

    @Autowired
    protected PlatformTransactionManager txManager;

    /**
     * Two static slots shared by all instances: SINGLE schedules use the first, and every other
     * type, including null, uses the second, so each kind holds only its latest future.
     */
    private static ScheduledFuture<?> singleFuture = null;
    private static ScheduledFuture<?> repetitiveFuture = null;

    private static final Logger logger = LoggerFactory.getLogger(BackupScheduledRepository.class);

    public BackupScheduledRepository()
    {
    }

    @Override
    protected ScheduledFuture<?> getScheduledJob(BackupScheduled schedule)
    {
        // Enum identity comparison, so a null schedule type falls through to the recurring slot
        // rather than throwing.
        if(JobExecutionType.SINGLE == schedule.getScheduleType())
            return singleFuture;
        return repetitiveFuture;
    }

    @Override
    protected void saveScheduledJob(BackupScheduled schedule, ScheduledFuture<?> scheduleFuture)
    {
        if(JobExecutionType.SINGLE == schedule.getScheduleType())
            singleFuture = scheduleFuture;
        else
            repetitiveFuture = scheduleFuture;
    }

    @Override
    protected ScheduleHandler getJob(BackupScheduled schedule)
    {
        return new BackupManager(schedule);
    }

    @Override
    protected boolean isInterruptible(BackupScheduled schedule)
    {
        return false;
    }

    @Override
    protected SchedulerId getSchedulerId(BackupScheduled schedule)
    {
        return DEF_SCHED_ID;
    }

    @Override
    public void orderedPostConstruct()
    {  
        // The parameter is marked as not coming from a client request, since the restart starts
        // from startup rather than from a caller.
        RepositoryParam<?> param = new RepositoryParam();
        param.fromClientRequest(false);
        //restart the recurring backup task
        logger.info("Restarting recurring Backup task");
        // Restarts tasks stored under the BackupScheduled type through the base class.
        this.restartTask(BackupScheduled.class, param);
    }

    @Override
    public int order()
    {
        // Same value as the @Order(100) on the class; the two should stay in step.
        return 100;
    }

    @Override
    public String getNewUuidForScheduleType(JobExecutionType scheduleType)
    {
        // The schedule type is ignored; each call gets a new random uuid.
        return UUIDUtils.generateUuid();
    }
}
