/*
 * Re-registers stored Security Intelligence feed-download schedules when jobs are restored.
 * restore reads every SecurityIntelligenceUpdateFeedsSchedule through the job execution service
 * using internal request parameters, then passes each one back to that service's update so it is
 * scheduled again. getJobExecutionClass tells the restore mechanism which job type this handler
 * covers.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceUpdateFeedsSchedule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SecurityIntelligenceUpdateFeedsCronJobHandler implements JobRestore {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityIntelligenceUpdateFeedsCronJobHandler.class);

    private JobExecutionService jobExecutionService;

    @Autowired
    public SecurityIntelligenceUpdateFeedsCronJobHandler(JobExecutionService jobExecutionService) {
        this.jobExecutionService = jobExecutionService;
    }

    @Override
    public void restore() {
        ServiceParam serviceParam = new ServiceParam();
        // The service parameters are copied from the internal repository parameters, so both the
        // read and the updates run as internal requests.
        serviceParam.copyParamsFrom(RepositoryParam.internal());
        EntityList<SecurityIntelligenceUpdateFeedsSchedule> schedules = getAllUpdateFeedSchedules(serviceParam);
        // A null result means the lookup failed and the failure was already logged, so restore
        // quietly does nothing.
        if (schedules == null) {
            return;
        }
        schedules.getEntities().forEach(schedule -> {
            // Each schedule has its own try block, so one failed update is logged and the
            // remaining schedules are still restored.
            try {
                LOGGER.info("Restarting scheduled Security Intelligence Feed download tasks");
                jobExecutionService.update(SecurityIntelligenceUpdateFeedsSchedule.class, schedule, serviceParam);
            } catch (NGFWApplicationException e) {
                LOGGER.error("Security Intelligence Feed download after restore failed:" + e.getMessage());
            }
        });
    }

    @Override
    public Class<? extends JobExecution> getJobExecutionClass() {
        return SecurityIntelligenceUpdateFeedsSchedule.class;
    }

    private EntityList<SecurityIntelligenceUpdateFeedsSchedule> getAllUpdateFeedSchedules(ServiceParam serviceParam) {
        // Returns null rather than throwing when getAll fails, which lets restore continue without
        // an exception.
        EntityList<SecurityIntelligenceUpdateFeedsSchedule> updateFeedsScheduleEntityList = null;
        try {
            updateFeedsScheduleEntityList =
                    jobExecutionService.getAll(SecurityIntelligenceUpdateFeedsSchedule.class, serviceParam);
        } catch (NGFWApplicationException e) {
            LOGGER.error("Failed to retrieve Security Intelligence update feeds schedules: " + e.getMessage());
        }

        return updateFeedsScheduleEntityList;
    }
}
