/*
 * Runs one GeoDB update by handing the work to an external updater over NGFWEventBus and blocking
 * until it answers. update creates a fresh single-permit semaphore, registers this object on the
 * bus, takes the permit and posts a start or manual GeoDbEvent. It then blocks on a second
 * acquire, which receiveEvents releases when the updater's completion event arrives, or which
 * gives up after five hours. receiveEvents stores the outcome in instance fields, and update reads
 * them afterwards to write the job history message and to build its boolean result.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.backend.repositories.util.BootstrapEvent;
import com.cisco.ngfw.onbox.backend.repositories.util.DateUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.GeoDbEvent;
import com.cisco.ngfw.onbox.models.GeolocationUpdateImmediate;
import com.cisco.ngfw.onbox.models.GeolocationUpdateSchedule;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public abstract class GeolocationJob<T extends JobExecution<S>, S extends JobHistoryEntity> extends NgfwJob<T, S> {

  @Autowired
  NGFWEventBus eventBus;

  private static Logger logger = LoggerFactory.getLogger(GeolocationJob.class);

  /**
   * Each acquire may wait up to five hours. The first returns at once on the fresh semaphore, so
   * in practice the wait is for the updater's reply.
   */
  private static final long MAX_TIMEOUT_IN_HOURS = 5;

  private Semaphore sem;
  /**
   * Gate for receiveEvents. It is true from the first acquire until update returns, so completion
   * events outside a run are only logged.
   */
  private boolean semAcquired = false;
  /**
   * Outcome written by receiveEvents and read by update after the second acquire; both fields are
   * reset to null at the start of each run.
   */
  private String globalStatusMessage = null;
  private JobHistoryEntity.JobHistoryStatus globalStatusCode = null;

  private static final String GEODB_UPDATE_EVENT_RESPONSE = "GeoDBUpdate event response :";

  @Subscribe
  public void receiveEvents(GeoDbEvent event) {
    if (semAcquired) {
      // Events with any other status are ignored without a release, so the wait in update goes on.
      if ("ngfw.geodb.perl.complete".equals(event.getStatus())) {
        logger.info(GEODB_UPDATE_EVENT_RESPONSE + " PERL GEODB COMPLETE");
        int errorCode = event.getErrorCode();
        // ALREADY_INSTALLED and SUCCEEDED both count as SUCCESS, and OPERATION_TIMED_OUT gets its
        // own message. Any other code, such as an unmatched 7, gives VAL.geoUpdateError_7 with
        // FAILED.
        if (errorCode == BootstrapEvent.ALREADY_INSTALLED) {
          globalStatusMessage = "VAL.geoUpdateError_" + errorCode;
          globalStatusCode = JobHistoryEntity.JobHistoryStatus.SUCCESS;
        } else if (errorCode == BootstrapEvent.SUCCEEDED) {
          globalStatusMessage = "VAL.geoUpdateError_" + errorCode;
          globalStatusCode = JobHistoryEntity.JobHistoryStatus.SUCCESS;
        } else if (errorCode == BootstrapEvent.OPERATION_TIMED_OUT) {
          globalStatusMessage = "VAL.updateTimedOut";
          globalStatusCode = JobHistoryEntity.JobHistoryStatus.FAILED;
        } else {
          globalStatusMessage = "VAL.geoUpdateError_" + errorCode;
          globalStatusCode = JobHistoryEntity.JobHistoryStatus.FAILED;
        }
        // Returning the permit wakes the second tryAcquire in update. The status fields are set
        // before this so that update reads them after it wakes.
        sem.release();
        logger.info("Semaphore released. Available Permits: " + sem.availablePermits());
      }
    } else {
      logger.warn("Received response from GeoDB Perl Updater, no Request was made for this response");
    }
  }

  protected boolean update(T jobExecution, S jobHistory, JobExecutionContext context)
      throws JobExecutionException {
    // A new semaphore for each run discards any permit left over from an earlier run.
    sem = new Semaphore(1);
    globalStatusMessage = null;
    globalStatusCode = null;
    logger.info("GeoDb Update started:" + sem);
    eventBus.register(this);
    try {
      logger.info("Semaphore not acquired yet. Available Permits: " + sem.availablePermits());
      // Succeeds at once, since the fresh semaphore holds its one permit, and the true result lets
      // receiveEvents act.
      semAcquired = sem.tryAcquire(MAX_TIMEOUT_IN_HOURS, TimeUnit.HOURS);
      if (semAcquired) {
        String uuid = jobHistory.getUuid();
        String lastUpdateDate = DateUtils.getCurrentDateTimeString();
        GeoDbEvent event = new GeoDbEvent();
        event.setLastSuccessVDBDate(lastUpdateDate);
        event.setUuid(uuid);
        // Immediate and scheduled executions post the start status; any other execution type posts
        // the manual status.
        if (jobExecution instanceof GeolocationUpdateImmediate
            || jobExecution instanceof GeolocationUpdateSchedule) {
          event.setStatus("ngfw.geodb.update.start");
        } else {
          event.setStatus("ngfw.geodb.update.manual");
        }
        eventBus.post(event);
        // The only permit is held now; the next acquire waits until receiveEvents releases it.
        logger.info("Waiting for Geo Updater to complete (" + sem.availablePermits() + ")");
        semAcquired = sem.tryAcquire(MAX_TIMEOUT_IN_HOURS, TimeUnit.HOURS);
        if (semAcquired) {
          logger.info(
              "Geo Updater completed processing.");
        } else {
          logger.error("Geo Updater -  No response received after: " + MAX_TIMEOUT_IN_HOURS + " hours");
        }
      } else {
        logger.error("GeoDB Update - Could not acquire Semaphore after waiting for: " + MAX_TIMEOUT_IN_HOURS
            + " hours.");
      }
    } catch (InterruptedException e) {
      logger.warn("GeoDB Update interrupted: " + e.getMessage());
      // Cleared so the finally block records the timed-out message.
      semAcquired = false;
    } finally {
      // The history gets the updater's message only when a reply arrived in time and set a status.
      // A failed first acquire, a five-hour wait with no reply, or an interrupt all record
      // VAL.updateTimedOut.
      if (semAcquired && null != globalStatusCode) {
        logger.info(
            "Updating the final status of the GeoDB Update task to: (" + globalStatusMessage
                + ":" + globalStatusCode + ")");
        globalStatusMessage = null == globalStatusMessage ? "VAL.taskStatusNotAvailable" :  globalStatusMessage;
        updateJobHistoryMessage(globalStatusMessage);
      } else {
        logger.info(
            "Updating the final status of the GeoDB Update task to: (VAL.updateTimedOut:"
                + JobHistoryEntity.JobHistoryStatus.FAILED + ")");
        updateJobHistoryMessage("VAL.updateTimedOut");
      }
    }
    logger.info("Available Semaphore Permits before exiting: " + semAcquired);
    logger.info("Unregistering from event bus");
    // Reset before unregistering, so a late completion event is logged as unrequested instead of
    // releasing a permit that no one waits for.
    semAcquired = false;
    eventBus.unregister(this);
    logger.info("GeoDB Update handling completed.");
    // True only for a SUCCESS status; a null status after a timeout with no event gives false.
    return ((null != globalStatusCode) && (globalStatusCode == JobHistoryEntity.JobHistoryStatus.SUCCESS));
  }
}
