/*
 * Drives one GeoDB update job by posting a request event on the event bus and blocking until the
 * Perl updater's completion event arrives or five hours pass. execute and receiveEvents share a
 * one-permit semaphore. execute takes the permit, posts the request, then waits for a permit that
 * only receiveEvents gives back. receiveEvents also leaves the outcome in globalStatusMessage and
 * globalStatusCode, which execute writes to the job history once the wait ends.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.update.geolocation;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.util.BootstrapEvent;
import com.cisco.ngfw.onbox.backend.repositories.util.GeoDbEvent;
import com.cisco.ngfw.onbox.models.GeoLocationUpdateManual;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity.JobHistoryStatus;
import com.cisco.ngfw.onbox.models.JobHistoryGeolocation;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;

public class GeolocationManager extends ScheduleHandler<JobExecution, JobHistoryGeolocation> {

	private JobExecution scheduledGeolocation;
	@Autowired
	NGFWEventBus eventBus;
	@Autowired
	private PlatformTransactionManager txManager;

	private static Logger logger = LoggerFactory.getLogger(GeolocationManager.class);
	private Semaphore sem;
	/**
	 * True while execute has a request outstanding; receiveEvents ignores every event while it is
	 * false.
	 */
	private boolean semAcquired = false;
	private String globalStatusMessage = null;
	private JobHistoryStatus globalStatusCode = null;

	private static final String GEODB_UPDATE_EVENT_RESPONSE = "GeoDBUpdate event response :";

	@Subscribe
	public void receiveEvents(GeoDbEvent event) {
		// Events that arrive before execute's first acquire, or after execute resets the flag, are
		// only logged as unsolicited.
		if (semAcquired) {
			if ("ngfw.geodb.perl.complete".equals(event.getStatus())) {
				logger.info(GEODB_UPDATE_EVENT_RESPONSE + " PERL GEODB COMPLETE");
				int errorCode = event.getErrorCode();
				// Already installed and succeeded both count as SUCCESS. A timeout maps to
				// VAL.updateTimedOut, and any other code n becomes "VAL.geoUpdateError_n" with
				// FAILED.
				if (errorCode == BootstrapEvent.ALREADY_INSTALLED) {
					globalStatusMessage = "VAL.geoUpdateError_" + errorCode;
					globalStatusCode = JobHistoryStatus.SUCCESS;
				} else if (errorCode == BootstrapEvent.SUCCEEDED) {
					globalStatusMessage = "VAL.geoUpdateError_" + errorCode;
					globalStatusCode = JobHistoryStatus.SUCCESS;
				} else if (errorCode == BootstrapEvent.OPERATION_TIMED_OUT) {
					globalStatusMessage = "VAL.updateTimedOut";
					globalStatusCode = JobHistoryStatus.FAILED;
				} else {
					globalStatusMessage = "VAL.geoUpdateError_" + errorCode;
					globalStatusCode = JobHistoryStatus.FAILED;
				}

				// Hands back the permit that execute's second tryAcquire is blocked on. Events
				// with any other status release nothing, so execute keeps waiting.
				sem.release();
				logger.info("Semaphore released. Available Permits: " + sem.availablePermits());

			}
		} else {
			logger.warn("Received response from GeoDB Perl Updater, no Request was made for this response");
		}

	}

	@Override
	protected void execute() {
		// Flush data from previous execution
		sem = new Semaphore(1);
		// Creating a new semaphore each run keeps a permit left over from an earlier job from
		// satisfying this run's wait.
		logger.info("GeoDb Update started:" + sem);
		eventBus.register(this);
		try {
			logger.info("Semaphore not acquired yet. Available Permits: " + sem.availablePermits());
			// On the fresh semaphore this returns true at once. Holding the permit makes the next
			// tryAcquire block until receiveEvents releases it.
			semAcquired = sem.tryAcquire(5L, TimeUnit.HOURS);

			if (semAcquired) {
				// Send GeoDb Update Request to Perl
				String uuid = getCurrentJobHistory().getUuid();
				// The current time, formatted by the inherited df, travels in the request event.
				String lastUpdateDate = df.format(new Date());
				GeoDbEvent event = new GeoDbEvent();
				event.setLastSuccessVDBDate(lastUpdateDate);
				event.setUuid(uuid);
				// Check Manual ondemand case
				if (scheduledGeolocation instanceof GeoLocationUpdateManual) {
					// With the no-argument constructor scheduledGeolocation is null, so the
					// instanceof test fails and the start status is sent.
					event.setStatus("ngfw.geodb.update.manual");
				} else {
					event.setStatus("ngfw.geodb.update.start");
				}
				eventBus.post(event);

				// waiting for response from the perl Geo updater
				logger.info("Waiting for Geo Updater to complete (" + sem.availablePermits() + ")");

				// True only if a completion event released the permit within five hours.
				semAcquired = sem.tryAcquire(5L, TimeUnit.HOURS);

				if (semAcquired) {
					logger.info("Geo Updater completed processing.");

				} else {
					logger.error("Geo Updater -  No response received after: 5 hours");
				}

			} else {
				logger.error("GeoDB Update - Could not acquire Semaphore after waiting for: 5 hours.");
			}
		} catch (InterruptedException e) {
			logger.warn("GeoDB Update interrupted: " + e.getMessage());
			// Forces the finally block to record the timed-out failure.
			semAcquired = false;
		} finally {
			// The stored result is used only when the wait succeeded and an event set a code. A
			// timeout, an interruption or a missing code all record VAL.updateTimedOut as FAILED.
			if (semAcquired && null != globalStatusCode) {
				logger.info(
						"Updating the final status of the GeoDB Update task to: (" + globalStatusMessage + ":" + globalStatusCode + ")");
				globalStatusMessage = null == globalStatusMessage ? "VAL.taskStatusNotAvailable" : globalStatusMessage;
				logStatusMessage(globalStatusMessage, globalStatusCode);
			} else {
				logger.info(
						"Updating the final status of the GeoDB Update task to: (VAL.updateTimedOut:" + JobHistoryStatus.FAILED + ")");
				logStatusMessage("VAL.updateTimedOut", JobHistoryStatus.FAILED);
			}
		}
		logger.info("Available Semaphore Permits before exiting: " + semAcquired);
		logger.info("Unregistering from event bus");
		// Reset before unregistering so that late completion events are treated as unsolicited.
		this.semAcquired = false;
		eventBus.unregister(this);
		logger.info("GeoDB Update handling completed.");

	}
	
	public GeolocationManager(JobExecution scheduledVdbUpdate) {
		super(scheduledVdbUpdate, JobHistoryGeolocation.class);
		this.scheduledGeolocation = scheduledVdbUpdate;
	}

	public GeolocationManager() {
		super();
	}

}
