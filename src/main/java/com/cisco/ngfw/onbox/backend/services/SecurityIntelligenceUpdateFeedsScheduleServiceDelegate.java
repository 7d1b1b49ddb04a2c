/*
 * Hooks into creating and updating feed-download schedule entities. For an hourly schedule it
 * replaces the run times with a cron expression at a randomly chosen minute and second past each
 * hour, then calls the wrapped entity service to carry out the operation. Other schedule types
 * pass through unchanged. The admin user's preferred time zone is looked up, defaulting to "UTC",
 * and written to the log next to the chosen time.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceUpdateFeedsSchedule;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserPreferences;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;

import java.util.Optional;
import java.util.Random;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SecurityIntelligenceUpdateFeedsScheduleServiceDelegate
    implements EntityServiceDelegate<SecurityIntelligenceUpdateFeedsSchedule> {

    private static final Logger LOGGER =
        LoggerFactory.getLogger(SecurityIntelligenceUpdateFeedsScheduleServiceDelegate.class);

    private final ConfigurationEntityRepository configurationEntityRepository;
    private static final int MINUTES_IN_ONE_HOUR = 60;
    private static final int SECONDS_IN_A_MINUTE = 60;
    private static final int MIN = 5;
    /**
     * Quartz-style fields in the order seconds, minutes, every hour, any day of month, every
     * month, every day of week. For example, "42 17 * ? * *" runs at 17 minutes and 42 seconds
     * past every hour.
     */
    private static final String SCHEDULE = "%d %d * ? * *";

    @Autowired
    public SecurityIntelligenceUpdateFeedsScheduleServiceDelegate(
        ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    @Override
    public SecurityIntelligenceUpdateFeedsSchedule create(@NotNull Class<SecurityIntelligenceUpdateFeedsSchedule> entityClass, @NotNull SecurityIntelligenceUpdateFeedsSchedule object, @NotNull ServiceParam serviceParam, NgfwCallable<SecurityIntelligenceUpdateFeedsSchedule> entityService) throws NGFWApplicationException {
        // The run times are set on the object before entityService.call, so the create or update
        // that follows stores the new cron expression.
        updateSchedule(serviceParam, object);
        return entityService.call();
    }

    @Override
    public SecurityIntelligenceUpdateFeedsSchedule update(@NotNull Class<SecurityIntelligenceUpdateFeedsSchedule> entityClass, @NotNull SecurityIntelligenceUpdateFeedsSchedule object, @NotNull ServiceParam serviceParam, NgfwCallable<SecurityIntelligenceUpdateFeedsSchedule> entityService) throws NGFWApplicationException {
        updateSchedule(serviceParam, object);
        return entityService.call();
    }

    private void updateSchedule(ServiceParam serviceParam, SecurityIntelligenceUpdateFeedsSchedule object) {
        // Both create and update pass through here, so every save of an hourly schedule draws a
        // new random time.
        if (JobExecutionType.HOURLY == object.getScheduleType()) {
            String schedule = generateJobRunTimes(serviceParam);
            object.setRunTimes(schedule);
            LOGGER.info("SI Cron successfully set to " + schedule);
        }
    }
    private String generateJobRunTimes(ServiceParam serviceParam) {
        // The time zone comes from the user named "admin". A missing user falls back to "UTC" in
        // getTimezone.
        User user = configurationEntityRepository.getObjectByName(User.class, "admin", serviceParam);
        String timeZone = getTimezone(user);
        final Random random = new Random();
        // nextInt(55) returns 0..54, so minutes fall in 5..59 and the first five minutes of the
        // hour are never picked. Seconds fall in 0..59.
        int minutes = random.nextInt(MINUTES_IN_ONE_HOUR - MIN) + MIN;
        int seconds = random.nextInt(SECONDS_IN_A_MINUTE);
        // Seconds come first to match the cron field order. For example, minutes 17 and seconds 42
        // give "42 17 * ? * *".
        String runTimes = String.format(SCHEDULE, seconds, minutes);

        LOGGER.info("Security Intelligence job scheduled hourly at "
                + " {} {}. Using TimeZone : {}", minutes, seconds, timeZone);

        return runTimes;
    }

    private String getTimezone(final User user) {
        // Returns "UTC" when the user, the preferences or the preferred time zone is null.
        return Optional.ofNullable(user)
            .map(User::getUserPreferences)
            .map(UserPreferences::getPreferredTimeZone)
            .map(this::formatUserTimeZone)
            .orElse("UTC");
    }

    // Drops everything up to and including the first ')' of the preferred time zone.
    private String formatUserTimeZone(final String timeZone) {
        // For example, "(UTC-05:00) America/New_York" becomes "America/New_York". With no ')',
        // indexOf returns -1, so the whole string is kept, only trimmed.
        return timeZone.substring(timeZone.indexOf(')') + 1).trim();
    }

}
