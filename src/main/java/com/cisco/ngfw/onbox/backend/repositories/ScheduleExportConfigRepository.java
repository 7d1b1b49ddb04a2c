/*
 * Plugs scheduled configuration-export jobs into JobExecutionRepository. Each schedule runs as a
 * new ExportConfigManager, cannot be interrupted, and uses the default scheduler id. The latest
 * future is kept on the instance, and every new schedule gets a random UUID.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ExportConfigManager;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.models.ScheduleExportConfig;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.concurrent.ScheduledFuture;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ScheduleExportConfigRepository extends JobExecutionRepository<ScheduleExportConfig> {

    /**
     * An instance field, unlike the static slots used by the one-shot repositories, so tracking
     * belongs to this bean object. Each save overwrites the prior reference.
     */
    private ScheduledFuture<?> scheduledFuture = null;;
    @Override
    protected ScheduledFuture<?> getScheduledJob(ScheduleExportConfig schedule) {
        // The schedule argument is ignored; any schedule gets the single stored future.
        return scheduledFuture;
    }

    @Override
    protected void saveScheduledJob(ScheduleExportConfig schedule, ScheduledFuture<?> scheduleFuture) {
        this.scheduledFuture = scheduleFuture;
    }

    @Override
    protected ScheduleHandler getJob(ScheduleExportConfig schedule) {
        return new ExportConfigManager(schedule);
    }

    @Override
    protected boolean isInterruptible(ScheduleExportConfig schedule) {
        return false;
    }

    @Override
    protected SchedulerId getSchedulerId(ScheduleExportConfig schedule) {
        return DEF_SCHED_ID;
    }


    @Override
    public String getNewUuidForScheduleType(JobExecutionType scheduleType) {
        // The schedule type is ignored, and a fresh UUID is generated on each call.
        return UUIDUtils.generateUuid();
    }
}
