/*
 * Keeps one daily telemetry job registered with the scheduling framework this class extends. At
 * startup, orderedPostConstruct deletes every stored TelemetrySchedule and then calls
 * addTelemetryTask. That method creates a new schedule only if exactly one
 * CloudCommunicationSettings exists with telemetry enabled and no schedule remains. The new
 * schedule fires at a random time between 1:00 and 1:59 in the admin user's time zone, converted
 * to UTC. The job's future lives in a static field, so every instance and every schedule shares
 * the same handle.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.util.DateUtils;
import com.cisco.ngfw.onbox.models.CloudCommunicationSettings;
import com.cisco.ngfw.onbox.models.TelemetrySchedule;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.Collection;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Component("TelemetryScheduleRepository")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class TelemetryScheduleRepository extends JobExecutionRepository<TelemetrySchedule> {
    /**
     * One hour (3,600,000 ms), used as the write-lock timeout for both the add and delete
     * operations.
     */
    private final long DB_WRITE_TIMEOUT_MSECS = 3600000;
    /**
     * The fields are second, minute and hour, followed by every day-of-month, every month and "?"
     * for day-of-week. For example, 5, 17 and 7 give "5 17 7 * * ?", which runs daily at 07:17:05.
     */
    private static String SCHEDULE = "%d %d %d * * ?"; //second, minute, 24hr
    /**
     * Counted in minutes from midnight, so 60 is 1:00 am; it is also used as the width of the
     * random window.
     */
    private static final int SCHEDULED_HOUR = 60; //scheduling between 1am - 2am
    /**
     * Static, so it ignores which schedule is passed in; only one telemetry future is tracked at a
     * time.
     */
    private static ScheduledFuture<?> repetitiveFuture = null;
    private static Logger logger = LoggerFactory.getLogger(TelemetryScheduleRepository.class);

    @Autowired
    EntityRepository entityRepository;

    @Autowired
    ConfigurationEntityRepository configEntityRepository;

    public static ScheduledFuture<?> getRepetitiveFuture() {
        return repetitiveFuture;
    }

    @Override
    protected ScheduledFuture<?> getScheduledJob(TelemetrySchedule schedule) {
        return repetitiveFuture;
    }

    @Override
    protected void saveScheduledJob(TelemetrySchedule schedule, ScheduledFuture<?> scheduleFuture) {
        repetitiveFuture = scheduleFuture;
    }

    @Override
    protected ScheduleHandler getJob(TelemetrySchedule schedule) {
        return new TelemetryManager(schedule);
    }

    @Override
    protected boolean isInterruptible(TelemetrySchedule schedule) {
        return false; // Not interruptible
    }

    @Override
    protected SchedulerId getSchedulerId(TelemetrySchedule schedule) {
        // Every telemetry schedule uses the default scheduler id.
        return DEF_SCHED_ID;
    }

    @Override
    public String getNewUuidForScheduleType(JobExecutionType scheduleType) {
        // The schedule type is ignored; each call returns a fresh generated UUID.
        return UUIDUtils.generateUuid();
    }

    @WriteLock(timeout = DB_WRITE_TIMEOUT_MSECS)
    public void deleteTelemetryTask() {
        logger.info("Attempting to delete Telemetry task if any");
        RepositoryParam repositoryParam = new RepositoryParam();
        Collection<TelemetrySchedule> telemetrySchedules = entityRepository.getAllObjects(TelemetrySchedule.class, new RepositoryParam());
        // Each deletion runs in its own transaction, so one failure rolls back only that row and
        // the loop goes on to the rest.
        for (TelemetrySchedule telemetrySchedule : telemetrySchedules) {
            TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
            try {
                delete(TelemetrySchedule.class, telemetrySchedule.getUuid(), repositoryParam);
                txManager.commit(txStatus);
            } catch (Exception e) {
                logger.error("Caught Exception when trying to delete a telemetry schedule", e);
                txManager.rollback(txStatus);
            }
        }
        // Dropping the stored handle makes getScheduledJob return null until a new job is saved.
        repetitiveFuture = null;
    }

    @WriteLock(timeout = DB_WRITE_TIMEOUT_MSECS)
    public void addTelemetryTask() {
        Collection<CloudCommunicationSettings> cloudCommunicationSettings = entityRepository.getAllObjects(CloudCommunicationSettings.class, new RepositoryParam());
        // Zero settings or more than one both mean no schedule is created.
        if (cloudCommunicationSettings.size() != 1) {
            return;
        }
        boolean isTelemetryEnabled = cloudCommunicationSettings.iterator().next().isTelemetryEnabled();
        if (!isTelemetryEnabled) {
            return;
        }
        Collection<TelemetrySchedule> telemetrySchedules = entityRepository.getAllObjects(TelemetrySchedule.class, new RepositoryParam());
        // An existing schedule is kept as is, so only one stored schedule is created through this
        // path.
        if(telemetrySchedules.size() == 0) {
            // The transaction is opened before the admin lookup, so that read also runs inside it.
            TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());

            Random random = new Random();
            RepositoryParam repositoryParam = new RepositoryParam();
            TelemetrySchedule telemetrySchedule = new TelemetrySchedule();

            String timeZone = null;
            // Fetch the admin user's info from DB by name
            User user = configEntityRepository.getObjectByName(User.class, "admin", repositoryParam);
            if(null != user) {
                timeZone = user.getUserPreferences().getPreferredTimeZone();
                if (null != timeZone) {
                    // Keeps the text after the first ")", trimmed; "(UTC-05:00) America/New_York"
                    // becomes "America/New_York". Without ")", indexOf gives -1, so the whole
                    // string is kept.
                    timeZone = (timeZone.substring(timeZone.indexOf(")") + 1)).trim();
                }
            } else {
                logger.error("Unable to retrieve User Info for:" + "admin");
            }

            if(null == timeZone) {
                logger.info("Unable to determine the timeZone for admin. Using UTC.");
                timeZone = "UTC";
            }

            //generate random minutes - between 1am-2am local time, converted to UTC
            int startTime = DateUtils.toUTCTime(SCHEDULED_HOUR + random.nextInt(SCHEDULED_HOUR), timeZone);
            int seconds = random.nextInt(60);
            int hour = startTime / 60;
            int minutes = startTime % 60;
            String schedule = String.format(SCHEDULE, seconds, minutes, hour);
            logger.info("Adding recursive scheduled telemetry task at " + hour + ":" +
                    ((minutes < 10) ? "0"+minutes : minutes) + ":" + ((seconds < 10) ? "0"+seconds : seconds) +
                    " UTC, ignoring daylight saving time. Using TimeZone: " + timeZone);
            telemetrySchedule.setRunTimes(schedule);
            try {
                create(TelemetrySchedule.class, telemetrySchedule, repositoryParam);
                txManager.commit(txStatus);
            } catch (Exception e) {
                logger.error("Caught Exception when trying to create a telemetry schedule", e);
                txManager.rollback(txStatus);
            }
        } else {
            logger.info("telemetry task is already present");
        }
    }

    @Override
    public void orderedPostConstruct()
    {
        logger.info("Restarting configured TelemetrySchedule task");
        // Deleting first matters, because addTelemetryTask does nothing while any schedule still
        // exists. The order lets each restart pick a new random time and reflect the current
        // telemetry setting.
        deleteTelemetryTask();
        addTelemetryTask();
    }
}
