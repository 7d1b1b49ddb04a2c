/*
 * Keeps a daily TelemetrySchedule job in the job repository, timed at a random second and minute
 * between 01:00 and 01:59 in the admin user's preferred time zone and stored as a UTC cron-style
 * string. addTelemetryTask creates a schedule only when none exists. deleteTelemetryTask removes
 * every stored schedule. restore runs both in order, so a restored handler ends with a freshly
 * randomised schedule when any Success Network service is enabled, and none otherwise. All
 * repository calls share one internal RepositoryParam.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.JobExecutionRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.util.DateUtils;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.TelemetrySchedule;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserPreferences;
import com.cisco.ngfw.onbox.models.cloudservices.CloudService;
import com.cisco.ngfw.onbox.models.cloudservices.SuccessNetwork;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Optional;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Service class for creating a default schedule for Telemetry every morning at a randomly chosen time
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class TelemetryScheduleJobHandler implements JobRestore {

    /**
     * Logs go to the shared cloud services logger rather than a per-class logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    private final RepositoryParam repositoryParam;
    private final ManagementEntityRepository managementEntityRepository;
    private final ConfigurationEntityRepository configurationEntityRepository;
    private final JobExecutionRepository jobExecutionRepository;
    /**
     * One hour in milliseconds, used as the write-lock timeout for the public task methods.
     */
    private static final long ONE_HOUR_MSECS = 3600000;
    private static final int MINUTES_IN_ONE_HOUR = 60;
    /**
     * Six-field cron-style pattern filled in as second, minute and hour, firing every day; '?'
     * leaves day-of-week unspecified.
     */
    private static final String SCHEDULE = "%d %d %d * * ?";
    /**
     * Counted in minutes: 60 minutes after midnight is 01:00 local, the start of the one-hour
     * window in which the job is placed.
     */
    private static final int SCHEDULED_HOUR = MINUTES_IN_ONE_HOUR;
    @Autowired
    public TelemetryScheduleJobHandler(ManagementEntityRepository managementEntityRepository, ConfigurationEntityRepository configurationEntityRepository,
                                              JobExecutionRepository jobExecutionRepository) {
        // One internal-access parameter object, reused by every repository call in this class.
        this.repositoryParam = RepositoryParam.internal();
        this.managementEntityRepository = managementEntityRepository;
        this.configurationEntityRepository  = configurationEntityRepository;
        this.jobExecutionRepository = jobExecutionRepository;
    }

    @WriteLock(timeout = ONE_HOUR_MSECS)
    public void deleteTelemetryTask() {
        LOGGER.info("Attempting to delete Telemetry task if any");
        // Each schedule is deleted on its own, and a failing delete is only logged, so one bad
        // entry does not stop the others from being removed.
        jobExecutionRepository.getAll(TelemetrySchedule.class, repositoryParam).getEntities()
                .forEach(this::deleteTelemetrySchedule);
    }

    @WriteLock(timeout = ONE_HOUR_MSECS)
    public void addTelemetryTask() {
        // Checking before creating means repeated calls never add a second schedule while one is
        // already stored.
        if (isTelemetryJobAbsent()) { startTelemetryJob(); } else { LOGGER.info("telemetry task is already present"); }
    }

    /**
     * Method implementing JobRestore interface to restore the jobs
     * Will delete all telemetry schedule jobs and only re-add if any Success Network service is enabled
     */
    @Override
    public void restore() {
        LOGGER.info("Restarting configured TelemetrySchedule task");
        // Deleting first makes restore rebuild from scratch, picking a new random time and reading
        // the current time zone; if the check below fails, no schedule remains.
        deleteTelemetryTask();
        if (isSuccessNetworkEnabled()) { addTelemetryTask(); }
    }

    private void startTelemetryJob() {
        // The admin user may be missing; getTimezone then falls back to UTC.
        User user = configurationEntityRepository.getObjectByName(User.class, "admin", repositoryParam);
        String timezone = getTimezone(user);
        String schedule = generateJobRunTimes(timezone);
        TelemetrySchedule telemetrySchedule = new TelemetrySchedule();
        telemetrySchedule.setRunTimes(schedule);
        createTelemetryJob(telemetrySchedule, repositoryParam);
    }

    private void deleteTelemetrySchedule(TelemetrySchedule telemetrySchedule) {
        try {
            jobExecutionRepository.delete(TelemetrySchedule.class, telemetrySchedule.getUuid(), repositoryParam);
        } catch (Exception e) {
            LOGGER.error("Caught Exception when trying to delete a telemetry schedule", e);
        }
    }

    private String generateJobRunTimes(String timezone) {
        Random random = new Random();
        // Minutes since local midnight, from 60 to 119, i.e. some minute between 01:00 and 01:59.
        int localStartTime = SCHEDULED_HOUR + random.nextInt(MINUTES_IN_ONE_HOUR);
        int utcStartTime = convertToUtcTime(localStartTime, timezone);
        // Seconds are random too, from 0 to 59, spreading devices across the whole hour.
        int seconds = random.nextInt(MINUTES_IN_ONE_HOUR);
        // The converted value is treated as minutes since UTC midnight, e.g. 97 gives hour 1 and
        // minute 37, and with 12 seconds the schedule becomes "12 37 1 * * ?".
        int hour = utcStartTime / MINUTES_IN_ONE_HOUR;
        int minutes = utcStartTime % MINUTES_IN_ONE_HOUR;
        String runTimes = String.format(SCHEDULE, seconds, minutes, hour);
        logJobStartTime(hour, minutes, seconds, timezone);
        return runTimes;
    }

    private int convertToUtcTime(int localTime, String timezone) {
        return DateUtils.toUTCTime(localTime, timezone);
    }

    /**
     * Creation errors are logged and swallowed, so callers cannot tell whether a schedule was
     * actually stored.
     */
    private void createTelemetryJob(TelemetrySchedule telemetrySchedule, RepositoryParam repositoryParam) {
        try {
            jobExecutionRepository.create(TelemetrySchedule.class, telemetrySchedule, repositoryParam);
        } catch (Exception ex) {
            LOGGER.error("Creation of Telemetry job failed", ex);
        }
    }

    private void logJobStartTime(int hour, int minutes, int seconds, String timezone) {
        // Only for the log line: today's date with the chosen UTC time set, printed in 12-hour
        // form with AM/PM.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, seconds);
        String startJobTime = new SimpleDateFormat("hh:mm:ss a").format(cal.getTime());
        LOGGER.info(
                "Adding recursive scheduled telemetry task at {} UTC, ignoring daylight saving time." +
                        " Using TimeZone: {}", startJobTime, timezone);
    }

    private boolean isSuccessNetworkEnabled() {
        // True when at least one Success Network entry has its service enabled; an empty list
        // gives false.
        return managementEntityRepository.getAllObjects(SuccessNetwork.class, repositoryParam).stream()
                .anyMatch(CloudService::getEnableService);
    }

    private boolean isTelemetryJobAbsent() {
        return jobExecutionRepository.getAll(TelemetrySchedule.class, repositoryParam).getEntities().isEmpty();
    }

    private String getTimezone(User user) {
        // Any null along user, preferences or preferred zone yields "UTC".
        return Optional.ofNullable(user)
                .map(User::getUserPreferences)
                .map(UserPreferences::getPreferredTimeZone)
                .map(this::formatUserTimeZone)
                .orElse("UTC");
    }

    /**
     * Method to retrieve the User's preferred time zone that can be recognized by TimeZone.getTimeZone(String)
     * The preferred TimeZone sub-string follows by a ().
     * Only the parsed out TimeZone sub-string can be used.
     *
     * @param timeZone timezone to be parsed
     * @return Time Zone name in the format parsed by TimeZone.getTimeZone(String)
     */
    private String formatUserTimeZone(String timeZone) {
        // Keeps the text after the first ')', e.g. "(UTC-05:00) America/New_York" becomes
        // "America/New_York"; with no ')', indexOf returns -1 and the whole string is kept,
        // trimmed.
        return timeZone.substring(timeZone.indexOf(')') + 1).trim();
    }

    @Override
    public Class<? extends JobExecution> getJobExecutionClass() {
        // Names TelemetrySchedule as the job type this handler deals with.
        return TelemetrySchedule.class;
    }
}
