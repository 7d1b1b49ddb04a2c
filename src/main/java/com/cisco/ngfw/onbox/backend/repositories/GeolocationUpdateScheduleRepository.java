/*
 * Repository for recurring GeolocationUpdateSchedule jobs. It gives the inherited
 * JobExecutionRepository code a GeolocationManager to run, one static slot for the scheduled
 * future, the default scheduler id and random UUIDs. On startup, orderedPostConstruct calls the
 * inherited restartTask for this class with a parameter marked as not coming from a client.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.update.geolocation.GeolocationManager;
import com.cisco.ngfw.onbox.models.GeolocationUpdateSchedule;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Repository implementation for GeolocationUpdateSchedule.
 * 
 */
@Component("GeolocationUpdateScheduleRepository")
@Order(value = 5)
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class GeolocationUpdateScheduleRepository extends JobExecutionRepository<GeolocationUpdateSchedule> {

    /**
     * One static future is shared by all instances. getScheduledJob returns it whatever schedule
     * is passed, and saveScheduledJob overwrites it.
     */
    private static ScheduledFuture<?> repetitiveFuture = null;

    private static final Logger logger = LoggerFactory.getLogger(GeolocationUpdateScheduleRepository.class);

    @Override
    protected ScheduledFuture<?> getScheduledJob(GeolocationUpdateSchedule schedule) {
        return repetitiveFuture;
    }

    @Override
    protected void saveScheduledJob(GeolocationUpdateSchedule schedule, ScheduledFuture<?> scheduleFuture) {
        repetitiveFuture = scheduleFuture;
    }

    @Override
    protected ScheduleHandler getJob(GeolocationUpdateSchedule schedule) {
        return new GeolocationManager(schedule);
    }

    @Override
    protected boolean isInterruptible(GeolocationUpdateSchedule schedule) {
        return false;
    }

    @Override
    protected SchedulerId getSchedulerId(GeolocationUpdateSchedule schedule) {
        return DEF_SCHED_ID;
    }

    @Override
    public void orderedPostConstruct() {
        RepositoryParam param = new RepositoryParam();
        // The restart is flagged as not coming from a client request, and the parameter carries no
        // user name.
        param.fromClientRequest(false);

        logger.info("Restarting scheduled Geo location update tasks");
        restartTask(GeolocationUpdateSchedule.class, param);
    }

    @Override
    public int order() {
        return 8;
    }

    @Override
    public String getNewUuidForScheduleType(JobExecutionType scheduleType) {
        return UUIDUtils.generateUuid();
    }
}
