/*
 * Validates the schedule for recurring security intelligence feed updates. Create and update first
 * check where the request came from. Only REST client requests are validated; any other source
 * gets an empty list, and the base JobExecutionScheduledValidator checks are skipped as well. For
 * REST requests the base checks run first, and their list goes to validateHourlyTrigger, which
 * adds cron-string violations and returns it. Delete goes straight to the parent.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceUpdateFeedsSchedule;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SecurityIntelligenceUpdateFeedsScheduleValidator
        extends JobExecutionScheduledValidator<SecurityIntelligenceUpdateFeedsSchedule> {
    private static Logger logger = LoggerFactory.getLogger(SecurityIntelligenceUpdateFeedsScheduleValidator.class);

    @Override
    protected List<MessageData> validateCreate(ActionType action, SecurityIntelligenceUpdateFeedsSchedule entity,
                                               ManagementEntityValidationContext context) {
        // Requests from other sources get a new empty list, which also skips the parent's create
        // checks.
        if (RepositoryParam.RequestSourceType.REST_CLIENT != context.getParam().getRequestSource()) {
            logger.info("No need to run the validator if it's not from REST.");
            return new ArrayList<>();
        }
        // The parent's list is added to rather than replaced, so base violations and trigger
        // violations come back together.
        List<MessageData> constraintViolations = super.validateCreate(action, entity, context);
        return validateHourlyTrigger(entity, constraintViolations);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SecurityIntelligenceUpdateFeedsSchedule entity,
                                               ManagementEntityValidationContext context) {
        // Same source gate as create: non-REST updates skip the parent's checks too.
        if (RepositoryParam.RequestSourceType.REST_CLIENT != context.getParam().getRequestSource()) {
            logger.info("No need to run the validator if it's not from REST.");
            return new ArrayList<>();
        }
        List<MessageData> constraintViolations = super.validateUpdate(action, entity, context);
        return validateHourlyTrigger(entity, constraintViolations);
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, SecurityIntelligenceUpdateFeedsSchedule entity,
                                               ManagementEntityValidationContext context) {
        return super.validateDelete(action, entity, context);
    }

    /**
     * Checks the cron string of the schedule.
     * <p>
     * The cron string must have 6 or 7 tokens:
     * seconds minute hour dayOfMonth month dayOfWeek [year]
     * For an HOURLY schedule these values must be:
     * seconds = 0
     * minute = 0
     * hour = * (every hour)
     * dayOfMonth = ? (ignored)
     * month = * (every month)
     * dayOfWeek = * (every day of the week)
     * year = * (optional) (every year)
     *
     * @param entity input entity
     */
    private List<MessageData> validateHourlyTrigger(SecurityIntelligenceUpdateFeedsSchedule entity,
                                                    List<MessageData> constraintViolations) {
        JobExecutionType type = entity.getScheduleType();
        String runTimes = entity.getRunTimes();
        // Splits on each single whitespace character, so a double space yields an empty token and
        // changes the count. For example, "0  0 * ? * *" gives seven tokens, and a leading space
        // adds an empty first token. runTimes must be non-null.
        String[] components = runTimes.split("\\s");
        // This count check applies to every schedule type, not only HOURLY. It returns early, so
        // the indexing below never runs past the array.
        if (components.length < 6 || components.length > 7) {
            logger.error("Invalid cron string, invalid number of tokens: " + entity.getClass().getSimpleName());
            constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger",
                    new String[]{entity.getClass().getSimpleName()}));
            return constraintViolations;
        }

        // year is optional and defaults to "*"
        String seconds = components[0];
        String minutes = components[1];
        String hours = components[2];
        String dayOfMonth = components[3];
        String month = components[4];
        String dayOfWeek = components[5];
        String year = "*";
        if (components.length == 7) {
            year = components[6];
        }

        // Only HOURLY schedules get this field check; other types pass once the count is right.
        // For example, "0 0 * ? * *" passes, "0 30 * ? * *" fails on minutes, and "0 0 * * * *"
        // fails on dayOfMonth. Any number of mismatches adds a single violation.
        if (JobExecutionType.HOURLY == type && (!"0".equals(seconds) || !"0".equals(minutes) ||
                !"*".equals(hours) || !"?".equals(dayOfMonth) || !"*".equals(month) || !"*".equals(dayOfWeek) ||
                !"*".equals(year))) {
            logger.error("Invalid cron schedule for HOURLY Sched: " + entity.getClass().getSimpleName());
            constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger",
                    new String[]{entity.getClass().getSimpleName()}));
        }
        return constraintViolations;
    }
}
