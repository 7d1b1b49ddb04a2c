/*
 * Plugs cloud-management jobs into the JobExecutionRepository scheduling flow. Each schedule is
 * run by a new CloudManagementManager, is reported as not interruptible, uses the default
 * scheduler id, and gets its UUID from UUIDUtils.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement.CloudManagementManager;
import com.cisco.ngfw.onbox.models.cloudmanagement.CloudManagement;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("CloudManagementRepository")
public class CloudManagementRepository extends JobExecutionRepository<CloudManagement> {

    /**
     * This field is static, so one slot is shared by every instance and every schedule.
     * saveScheduledJob overwrites it, and getScheduledJob returns the latest future whatever
     * schedule is passed in.
     */
    private static ScheduledFuture<?> oneShotImmediate = null;
    private static final Logger logger = LoggerFactory.getLogger(CloudManagementRepository.class);

    @Override
    protected ScheduledFuture<?> getScheduledJob(CloudManagement schedule) {
        return oneShotImmediate;
    }

    @Override
    protected void saveScheduledJob(CloudManagement schedule, ScheduledFuture<?> scheduleFuture) {
        oneShotImmediate = scheduleFuture;
    }

    @Override
    protected ScheduleHandler getJob(CloudManagement schedule) {
        return new CloudManagementManager(schedule);
    }

    @Override
    protected boolean isInterruptible(CloudManagement schedule) {
        return false;
    }

    @Override
    protected JobExecutionRepository.SchedulerId getSchedulerId(CloudManagement schedule) {
        return JobExecutionRepository.DEF_SCHED_ID;
    }
    
    /**
     * scheduleType is ignored; every type draws from the same generator.
     */
    @Override
	public String getNewUuidForScheduleType(JobExecutionType scheduleType) {
        return UUIDUtils.generateUuid();
    }
}
