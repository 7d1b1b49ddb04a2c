/*
 * Re-registers every stored VDBUpdateSchedule with the job execution service when restore() runs.
 * getAllVdbUpdateSchedule loads the schedules using internal repository parameters. restore() then
 * passes each schedule to jobExecutionService.update. A failed load is logged and returns null,
 * which makes restore() exit early. A failed update is logged, and processing continues with the
 * next schedule.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.VDBUpdateSchedule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Scheduler for vdb update cron job.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class VDBUpdateCronJobHandler implements JobRestore {
    private static final Logger LOGGER = LoggerFactory.getLogger(VDBUpdateCronJobHandler.class);

    private JobExecutionService jobExecutionService;

    /**
     * Spring injects the job execution service, which both lists and updates the schedules.
     */
    @Autowired
    public VDBUpdateCronJobHandler(JobExecutionService jobExecutionService) {
        this.jobExecutionService = jobExecutionService;
    }

    /**
     *
     * Restore a schedule for VDB update.
     *
     */
    @Override
    public void restore() {
        ServiceParam serviceParam = new ServiceParam();
        // Copies the internal repository settings so the listing runs with them instead of an
        // empty parameter set.
        serviceParam.copyParamsFrom(RepositoryParam.internal());

        EntityList<VDBUpdateSchedule> schedules = getAllVdbUpdateSchedule(serviceParam);
        // Null means the listing threw and was already logged. An empty list leaves the loop with
        // nothing to do.
        if (schedules == null) {
            return;
        }
        schedules.getEntities().forEach(vdbUpdateSchedule -> {
            try {
                LOGGER.info("Restarting scheduled VDB update tasks");
                // Each update receives a new ServiceParam, not the internal one built above.
                jobExecutionService.update(VDBUpdateSchedule.class, vdbUpdateSchedule, new ServiceParam());
            } catch (NGFWApplicationException e) {
                // Logging inside the loop keeps one failing schedule from stopping the rest.
                LOGGER.error("Scheduled VDB update tasks failed:" + e.getMessage());
            }
        });
    }

    /**
     *
     * Return job execution class for VDB update.
     *
     * @return JobExecution class
     */
    @Override
    public Class<? extends JobExecution> getJobExecutionClass() {
        // Ties this handler to VDBUpdateSchedule jobs.
        return VDBUpdateSchedule.class;
    }

    /**
     *
     * Retrieve all the scheduled for vdb update.
     *
     * @param  serviceParam : service parameter
     * @return {@link EntityList}
     */
    private EntityList<VDBUpdateSchedule> getAllVdbUpdateSchedule(ServiceParam serviceParam) {
        // Left as null when getAll throws, which is how restore() detects the failure.
        EntityList<VDBUpdateSchedule> vdbUpdateScheduleEntityList = null;
        try{
            vdbUpdateScheduleEntityList = jobExecutionService.getAll(VDBUpdateSchedule.class, serviceParam);
        } catch (NGFWApplicationException e) {
            LOGGER.error("Cannot retrieve schedule for VDB update: " + e.getMessage());
        }
        return vdbUpdateScheduleEntityList;
    }
}
