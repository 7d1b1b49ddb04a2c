/*
 * Supplies the hooks the job-execution base class needs to run a backup on demand. Each job is a
 * new BackupManager built from the request, runs on the default scheduler id, and is reported as
 * not interruptible. The future of the latest job is held in one static field, which
 * saveScheduledJob writes and getScheduledJob reads back.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.backuprestore.BackupManager;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.models.BackupImmediate;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Backup Immediate Repository class
 * 
 */
@Component("BackupImmediateRepository")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BackupImmediateRepository extends JobExecutionRepository<BackupImmediate>
{

    @Autowired
    protected NgfwTemplate neo4jTemplate;

    /**
     * Static, so it is shared by every instance; each save overwrites the previous one, so
     * whichever schedule is passed, only the most recent immediate backup's future is returned.
     */
    private static ScheduledFuture<?> oneShotFuture = null;
    private static final Logger logger = LoggerFactory.getLogger(BackupImmediateRepository.class);

    public BackupImmediateRepository()
    {
    }

    @Override
    protected ScheduledFuture<?> getScheduledJob(BackupImmediate schedule)
    {
        return oneShotFuture;
    }

    @Override
    protected void saveScheduledJob(BackupImmediate schedule, ScheduledFuture<?> scheduleFuture)
    {
        oneShotFuture = scheduleFuture;
    }

    @Override
    protected ScheduleHandler getJob(BackupImmediate schedule)
    {
        // A fresh handler is built for every call, carrying the given request.
        return new BackupManager(schedule);
    }

    @Override
    protected boolean isInterruptible(BackupImmediate schedule)
    {
        return false;
    }

    @Override
    protected SchedulerId getSchedulerId(BackupImmediate schedule)
    {
        return DEF_SCHED_ID;
    }

    @Override
    public String getNewUuidForScheduleType(JobExecutionType scheduleType)
    {
        // The schedule type is ignored; every call yields a new random uuid.
        return UUIDUtils.generateUuid();
    }
}
