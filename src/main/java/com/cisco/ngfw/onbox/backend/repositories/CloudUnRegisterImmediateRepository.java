/*
 * Schedules immediate cloud-unregister jobs through JobExecutionRepository. Each job is run by a
 * new CloudUnRegisterManager on the default scheduler id, is never marked interruptible, and gets
 * a UUID from UUIDUtils whatever the schedule type.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.CloudUnRegisterManager;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.models.CloudUnregisterImmediate;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.concurrent.ScheduledFuture;

import org.apache.logging.log4j.core.config.Order;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * With proxyMode TARGET_CLASS, Spring injects a class-based proxy of this bean rather than the
 * bare instance.
 */
@Component("CloudUnRegisterImmediateRepository")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Order(100)
public class CloudUnRegisterImmediateRepository extends JobExecutionRepository<CloudUnregisterImmediate> {

    /**
     * A single static slot is shared across instances and schedules. Each save replaces the
     * previous future, and lookups ignore the schedule argument, so only the most recently saved
     * unregister job is visible.
     */
    private static ScheduledFuture<?> oneShotFuture = null;

    @Override
    protected ScheduledFuture<?> getScheduledJob(CloudUnregisterImmediate schedule) {
        return oneShotFuture;
    }

    @Override
    protected void saveScheduledJob(CloudUnregisterImmediate schedule, ScheduledFuture<?> scheduleFuture) {
        oneShotFuture = scheduleFuture;
    }

    @Override
    protected ScheduleHandler getJob(CloudUnregisterImmediate schedule) {
        return new CloudUnRegisterManager(schedule);
    }

    @Override
    protected boolean isInterruptible(CloudUnregisterImmediate schedule) {
        return false;
    }

    @Override
    protected JobExecutionRepository.SchedulerId getSchedulerId(CloudUnregisterImmediate schedule) {
        return JobExecutionRepository.DEF_SCHED_ID;
    }

    @Override
    public String getNewUuidForScheduleType(JobExecutionType scheduleType) {
        return UUIDUtils.generateUuid();
    }

}
