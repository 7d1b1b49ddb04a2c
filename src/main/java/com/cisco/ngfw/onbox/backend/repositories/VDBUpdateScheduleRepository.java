/*
 * Runs scheduled VDB update jobs. Like the immediate and manual repositories, it keeps the latest
 * ScheduledFuture in one static slot, runs each job through a new non-interruptible
 * VDBUpdateManager, uses the default scheduler id and generates a new UUID per job. At startup it
 * does no restore handling and only asks the inherited restartTask to resume stored
 * VDBUpdateSchedule tasks. order() returns 9, whereas the other two VDB repositories return 5.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.update.vdb.VDBUpdateManager;
import com.cisco.ngfw.onbox.models.VDBUpdateSchedule;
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

@Component("VDBUpdateScheduleRepository")
@Order(7)
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class VDBUpdateScheduleRepository extends JobExecutionRepository<VDBUpdateSchedule> {

	@Autowired
    private PlatformTransactionManager txManager;
	/**
	 * Class-wide slot shared by every instance; each save replaces the previous future.
	 */
	private static ScheduledFuture<?> repetitiveFuture = null;
	private static final Logger logger = LoggerFactory.getLogger(VDBUpdateScheduleRepository.class);

	@Override
	protected ScheduledFuture<?> getScheduledJob(VDBUpdateSchedule schedule) {
		return repetitiveFuture;
	}

	@Override
	protected void saveScheduledJob(VDBUpdateSchedule schedule, ScheduledFuture<?> scheduleFuture) {
		repetitiveFuture = scheduleFuture;

	}

	@Override
	protected ScheduleHandler getJob(VDBUpdateSchedule schedule) {
		return new VDBUpdateManager(schedule);
	}

	@Override
	protected boolean isInterruptible(VDBUpdateSchedule schedule) {
		return false;
	}

	@Override
	protected SchedulerId getSchedulerId(VDBUpdateSchedule schedule) {
		return DEF_SCHED_ID;
	}

	@Override
	public String getNewUuidForScheduleType(JobExecutionType scheduleType) {
		// The schedule type is ignored and a new UUID is generated on every call.
		return UUIDUtils.generateUuid();
	}

	@Override
	public void orderedPostConstruct() {
		RepositoryParam param = new RepositoryParam();
		// Marks the parameters as not coming from a client request, because the restart is started
		// by the system.
		param.fromClientRequest(false);
		logger.info("Restarting scheduled VDB  update tasks");
		// Restarts the stored VDBUpdateSchedule tasks through the inherited logic.
		this.restartTask(VDBUpdateSchedule.class,param);
	}

	@Override
	public int order() {
		// Startup ordering value 9, separate from the @Order(7) annotation on the class.
		return 9;
	}

}
