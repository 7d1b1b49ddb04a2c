/*
 * Re-registers every stored geolocation update schedule with the job execution service when
 * restore() runs. getAllGeolocationUpdateSchedule fetches the schedules using internal repository
 * parameters. restore() then sends each schedule back through jobExecutionService.update. If the
 * fetch throws, the error is logged and null comes back, so restore() returns without changes. If
 * one update throws, the error is logged and the remaining schedules are still processed.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.GeolocationUpdateSchedule;
import com.cisco.ngfw.onbox.models.JobExecution;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Scheduler for geolocation update cron job.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class GeolocationUpdateCronJobHandler implements JobRestore {
    private static final Logger LOGGER = LoggerFactory.getLogger(GeolocationUpdateCronJobHandler.class);

    private JobExecutionService jobExecutionService;

    /**
     * The job execution service is both the source of the schedules and the target of their
     * updates.
     */
    @Autowired
    public GeolocationUpdateCronJobHandler(JobExecutionService jobExecutionService) {
        this.jobExecutionService = jobExecutionService;
    }

    /**
     *
     * Restore a schedule for GeoLocationUpdate.
     *
     */
    @Override
    public void restore() {
        ServiceParam serviceParam = new ServiceParam();
        // Internal repository settings are copied in so the lookup does not run with an empty
        // parameter set.
        serviceParam.copyParamsFrom(RepositoryParam.internal());

        EntityList<GeolocationUpdateSchedule> schedules = getAllGeolocationUpdateSchedule(serviceParam);
        // Null means the fetch already failed and was logged. An empty list simply means the loop
        // below does no work.
        if (schedules == null) {
            return;
        }
        schedules.getEntities().forEach(geolocationUpdateSchedule -> {
            try {
                LOGGER.info("Restarting scheduled Geo location update tasks");
                // Each schedule gets a new ServiceParam rather than the internal one used to fetch
                // it.
                jobExecutionService.update(GeolocationUpdateSchedule.class, geolocationUpdateSchedule,
                        new ServiceParam());
            } catch (NGFWApplicationException e) {
                // The error is logged and the loop continues, so one bad schedule does not block
                // the others.
                LOGGER.error("GeoLocation update after restore failed: " + e.getMessage());
            }
        });
    }

    /**
     *
     * Return job execution class for GeoLocationUpdate.
     *
     * @return JobExecution class
     */
    @Override
    public Class<? extends JobExecution> getJobExecutionClass() {
        // Ties this handler to GeolocationUpdateSchedule jobs.
        return GeolocationUpdateSchedule.class;
    }

    /**
     *
     * Retrieve all the scheduled for geolocation update.
     *
     * @param  serviceParam : service parameter
     * @return {@link EntityList}
     */
    private EntityList<GeolocationUpdateSchedule> getAllGeolocationUpdateSchedule(ServiceParam serviceParam) {
        // Null is the result whenever getAll throws NGFWApplicationException.
        EntityList<GeolocationUpdateSchedule> geolocationUpdateScheduleEntityList = null;
        try{
            geolocationUpdateScheduleEntityList = jobExecutionService.getAll(GeolocationUpdateSchedule.class, serviceParam);
        } catch (NGFWApplicationException e) {
            LOGGER.error("Cannot retrieve schedule for Geo location update: " + e.getMessage());
        }
        return geolocationUpdateScheduleEntityList;
    }
}
