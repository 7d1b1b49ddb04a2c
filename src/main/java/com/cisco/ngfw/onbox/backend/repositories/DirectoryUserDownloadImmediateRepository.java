/*
 * Supplies the scheduling hooks for immediate directory user downloads. Each job gets a new
 * DirectoryUserDownloadManager, and the latest future is kept in one static field that all
 * instances share. Unlike the deployment repository, nothing here limits how many downloads are
 * queued at once.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.DirectoryUserDownloadManager;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.models.DirectoryUserDownloadImmediate;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.concurrent.ScheduledFuture;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Class that manages scheduling for directory user download now
 */
@Component(value = "DirectoryUserDownloadImmediateRepository")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Order(100)
public class DirectoryUserDownloadImmediateRepository extends JobExecutionRepository<DirectoryUserDownloadImmediate> {

    /**
     * Single slot for every schedule; getScheduledJob and saveScheduledJob both ignore their
     * schedule argument.
     */
    private static ScheduledFuture<?> oneShotFuture = null;

    @Override
    protected ScheduledFuture<?>
    getScheduledJob(DirectoryUserDownloadImmediate schedule) {
        return oneShotFuture;
    }

    @Override
    protected void
    saveScheduledJob(DirectoryUserDownloadImmediate schedule,
                     ScheduledFuture<?> scheduleFuture) {
        // Overwrites any earlier future without checking it, so getScheduledJob returns only the
        // most recently saved one.
        oneShotFuture = scheduleFuture;
    }


    @Override
    protected ScheduleHandler getJob(DirectoryUserDownloadImmediate schedule) {
        // Returns a fresh manager on every call without checking for a pending download.
        return new DirectoryUserDownloadManager(schedule);
    }

    @Override
    protected boolean isInterruptible(DirectoryUserDownloadImmediate schedule) {
        return false;
    }

    @Override
    protected SchedulerId getSchedulerId(DirectoryUserDownloadImmediate schedule) {
        return DEF_SCHED_ID;
    }

    @Override
    public String getNewUuidForScheduleType(JobExecutionType scheduleType) {
        // The schedule type is ignored; each call returns a newly generated UUID.
        return UUIDUtils.generateUuid();
    }
}
