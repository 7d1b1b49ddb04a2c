/*
 * Checks cron-driven job schedules before they are stored. Create refuses a new schedule when a
 * stored schedule of a compatible type already exists. Update and delete look up the stored
 * schedule by UUID. Create and update then pass the cron string through validateRecursiveTrigger.
 * Each hook appends its own MessageData entries to the list returned by the parent validator and
 * logs every failure. validateRecursiveTrigger first splits the string into fields, applies rules
 * shared by all types, then applies rules for SINGLE, DAILY, WEEKLY or MONTHLY.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.factories.ManagementEntityFactory;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.util.DateUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobExecutionCron;
import com.cisco.ngfw.onbox.models.JobExecutionImmediate;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

/**
 * Validates scheduled (cron based) job executions on create, update and delete.
 */
@Component
public class JobExecutionScheduledValidator<T extends JobExecutionCron> extends JobExecutionValidator<T> {

    /**
     * Used both to load a stored schedule by UUID and to list every stored schedule of a class for
     * the duplicate check.
     */
    @Autowired
    ManagementEntityRepository managementEntityRepository;

    @Autowired
    private ManagementEntityFactory managementEntityFactory;


    private static Logger logger = LoggerFactory.getLogger(JobExecutionScheduledValidator.class);

    @Override
    protected List<MessageData> validateCreate(ActionType action, T entity, ManagementEntityValidationContext context) {
        // A fresh parameter object is built in each hook and passed to the repository lookups.
        RepositoryParam repositoryParam = new RepositoryParam();
        // Parent results come first; the checks below append to that list instead of starting a
        // new one.
        List<MessageData> constraintViolations = super.validateCreate(action, entity, context);

        // Looks for one stored schedule whose type is compatible with the new one (see
        // isSameTypeSchedule); null means none was found, or more than one was.
        T scheduleOrig = (T) checkDuplicateScheduleType(entity.getClass(),entity.getScheduleType(),repositoryParam);
        if (null == scheduleOrig) {

            String runTime = entity.getRunTimes();
            // This null check must come before validateRecursiveTrigger, which splits the string
            // and would throw on null; returning here skips all field checks.
            if (null == runTime) {
                final String msg=  "Unable to create a new schedule. Missing cron string: " + entity.getClass().getSimpleName();
                logger.error(msg);
                constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", new String[]{entity.getClass().getSimpleName()}));
                return constraintViolations;
            }
            constraintViolations.addAll(this.validateRecursiveTrigger(entity));

        } else {
            // A compatible stored schedule stops creation at once; for example, adding a WEEKLY
            // schedule while a DAILY one exists is refused, because those two types match each
            // other.
            final String msg=  "Unable to create a new schedule. A pending schedule exist of type: " + entity.getClass().getSimpleName() + "/" + scheduleOrig.getScheduleType();
            logger.error(msg);
            // The stored schedule's type is passed with the message so the client can see which
            // schedule is in the way.
            constraintViolations.add(new MessageData("VAL.scheduleExist", scheduleOrig.getScheduleType(),new String[]{}));
            return constraintViolations;

        }
        return constraintViolations;
    }


    @Override
    protected List<MessageData> validateUpdate(ActionType action, T entity, ManagementEntityValidationContext context) {

        RepositoryParam repositoryParam = new RepositoryParam();
        List<MessageData> constraintViolations = super.validateUpdate(action, entity, context);

        // Loads the stored schedule by the incoming entity's UUID, narrowed to the entity's own
        // class.
        T scheduleOrig = (T) managementEntityRepository.getObjectByUuid(entity.getClass(), entity.getUuid(), repositoryParam);
        // A missing schedule is recorded but does not stop validation, so the cron string is still
        // checked and both problems can be reported together.
        if (null == scheduleOrig) {
            final String msg = "Unable to modify an existing schedule. No pending schedule of type: " + entity.getClass().getSimpleName();
            logger.error(msg);
            constraintViolations.add(new MessageData("VAL.scheduleDoesNotExist", new String[]{}));
        }

        String runTime  = entity.getRunTimes();
        // Same guard as in create: the trigger checks below split this string and need it
        // non-null.
        if (null == runTime) {
            final String msg =   "Unable to create a new schedule. Missing cron string: " + entity.getClass().getSimpleName();
            logger.error(msg);
            constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", new String[]{entity.getClass().getSimpleName()}));
            return constraintViolations;
        }
        constraintViolations.addAll(this.validateRecursiveTrigger(entity));


        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, T entity, ManagementEntityValidationContext context) {

        RepositoryParam repositoryParam = new RepositoryParam();
        List<MessageData> constraintViolations = super.validateDelete(action, entity, context);
        // Delete only requires the schedule to exist; the cron string is not checked, so a stored
        // schedule with a bad string can still be removed.
        T scheduleOrig = (T) managementEntityRepository.getObjectByUuid(entity.getClass(), entity.getUuid(), repositoryParam);
        if (null == scheduleOrig) {
            final String msg = "Unable to delete a schedule. No pending schedule of type: " + entity.getClass().getSimpleName();
            logger.error(msg);
            // Unlike the update message, this one carries the UUID that was not found.
            constraintViolations.add(new MessageData("VAL.scheduleDoesNotExist", new String[]{entity.getUuid()}));
        }

        return constraintViolations;
    }

    /**
     * Validates the cron string of the entity against its schedule type.
     *
     * @param entity
     * @return the list of violations, empty if none
     */
    private List<MessageData> validateRecursiveTrigger(T entity) {
        // Most checks below add a message and carry on, so one call can return several violations
        // for the same string.
        List<MessageData> constraintViolations = new ArrayList<MessageData>();
        // The type is read once and drives the per-type branches; CRON, IMMEDIATE and NONE are
        // flagged below, but field checking still continues for them.
        JobExecutionType type = entity.getScheduleType();

        // Not supported in this release
        if (JobExecutionType.CRON == entity.getScheduleType()) {
            final String msg=   entity.getScheduleType().getLabel() + " is not supported in this release.";
            logger.error(msg);
            constraintViolations.add(new MessageData("VAL.scheduleInvalidType", new String[]{entity.getClass().getSimpleName()}));
        }
        // Not supported for scheduled objects
        if (   JobExecutionType.IMMEDIATE == entity.getScheduleType()
                || JobExecutionType.NONE == entity.getScheduleType() )    {
            // IMMEDIATE and NONE get the invalid-type message without a log entry.
            constraintViolations.add(new MessageData("VAL.scheduleInvalidType", new String[]{entity.getClass().getSimpleName()}));
        }

        // Non-null here because both callers return before reaching this method when the string is
        // null.
        String runTime  = entity.getRunTimes();
        // Splitting on a single whitespace character turns each extra space into an empty token;
        // "0 0 3 * * ?" gives six tokens, but a doubled space between two fields gives seven.
        String []cronComp = runTime.split("\\s");
        // Only six or seven tokens are accepted; with fewer than six, the array reads below would
        // fail, so this returns at once.
        if (cronComp.length < 6 || cronComp.length > 7) {
            final String msg =   "Invalid cron string, invalid number of tokens: " + entity.getClass().getSimpleName();
            logger.error(msg);
            constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", new String[]{entity.getClass().getSimpleName()}));
            return constraintViolations;
        }
        String second = cronComp[0];
        String minute = cronComp[1];
        String hour = cronComp[2];
        String dayOfMonth = cronComp[3];
        String month = cronComp[4];
        String dayOfWeek = cronComp[5];
        // A six-token string is treated as having year "*", so a SINGLE schedule, which forbids
        // year "*", needs the seventh token.
        String year = (cronComp.length == 7) ? cronComp[6] : "*";

        // Seconds must be one fixed value; "*", lists, ranges and steps are all rejected.
        if (second.contains(",") || second.contains("-") || second.contains("/") || second.equals("*") ) {
            final String msg =   "Invalid cron string, second-level scheduling: " + entity.getClass().getSimpleName();
            logger.error(msg);
            constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", new String[]{entity.getClass().getSimpleName()}));
        }
        // Minutes reject "*", lists, ranges and steps ending in /1 to /4; "0/5" passes, while
        // "0/3" fails.
        if (minute.contains("-") || minute.contains(",") || minute.equals("*") ||
                minute.endsWith("/1") || minute.endsWith("/2") || minute.endsWith("/3") || minute.endsWith("/4")) {
            final String msg = "Invalid cron string, minute-level scheduling: " + entity.getClass().getSimpleName();
            logger.error(msg);

            constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", new String[]{entity.getClass().getSimpleName()}));
        }
        // Hours accept a single value or "*"; any list, range or step is rejected.
        if (hour.contains(",") || hour.contains("-") || hour.contains("/")) {
            final String msg =   "Invalid cron string, hour sub-scheduling: " + entity.getClass().getSimpleName();
            logger.error(msg);
            constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", new String[]{entity.getClass().getSimpleName()}));
        }
        // SINGLE is checked by converting the string to a date, not through the Spring parser used
        // for the other types.
        if (JobExecutionType.SINGLE == type) {

            // SINGLE needs second "0", day-of-week "?" and an explicit year; "0 30 14 15 6 ?"
            // fails because its year defaulted to "*".
            if ( !"0".equals(second) || !"?".equals(dayOfWeek)  || "*".equals(year)) {

                final String msg =   "Invalid cron schedule for SINGLE Sched: " + entity.getClass().getSimpleName();
                logger.error(msg);
                constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", new String[]{entity.getClass().getSimpleName()}));

            } else {

                // Validate date is not in the past
                Date scheduledDate = DateUtils.cronToDate(entity.getRunTimes(),entity.getScheduleType());

                // A null result means DateUtils.cronToDate could not build a date from the string;
                // the else branch reports that case.
                if (null != scheduledDate) {
                    Date now = new Date();
                    // A date earlier than the current clock at validation time is rejected.
                    if (scheduledDate.before(now)) {

                        final String msg =  "Unable to parse start trigger for single-shot schedule. Date is in the past:"
                                +  entity.getClass().getSimpleName();
                        logger.error(msg);
                        constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", new String[]{entity.getClass().getSimpleName()}));
                    }

                } else {
                    final String msg =  "Unable to parse start trigger for single-shot schedule:" +  entity.getClass().getSimpleName();
                    logger.error(msg);
                    constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", new String[]{entity.getClass().getSimpleName()}));
                }
            }
        } else {
            // Recurring types must parse with Spring's CronTrigger; on a null result only the
            // parse error is reported and the per-type checks are skipped.
            if (null == checkCronTrigger(runTime)) {
                final String msg =   "Unable to create a new schedule. Invalid cron string: " + entity.getClass().getSimpleName();
                logger.error(msg);
                constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", new String[]{entity.getClass().getSimpleName()}));
            } else {
                if (JobExecutionType.DAILY == type) {
                    // DAILY needs second "0" with day-of-month and month "*"; for example, "0 0 3
                    // * * ?" passes, and day-of-week is not checked.
                    if ( !"0".equals(second) || !"*".equals(dayOfMonth) || !"*".equals(month)) {

                        final String msg =   "Invalid cron schedule for DAILY Sched: " + entity.getClass().getSimpleName();
                        logger.error(msg);
                        constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", new String[]{entity.getClass().getSimpleName()}));
                    }
                } else if (JobExecutionType.WEEKLY == type) {
                    // WEEKLY needs second "0", day-of-month "?", month "*" and year "*"; for
                    // example, "0 0 3 ? * 2,4" passes.
                    if ( !"0".equals(second) || !"?".equals(dayOfMonth) || !"*".equals(month) || !"*".equals(year)) {

                        final String msg =   "Invalid cron schedule for WEEKLY Sched: " + entity.getClass().getSimpleName();
                        logger.error(msg);
                        constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", new String[]{entity.getClass().getSimpleName()}));
                    }
                    // Flags day names, ranges, "*", steps, "#", "?" and the digits 0, 8 and 9
                    // anywhere in the field, leaving digits 1 to 7 joined by commas; "MON" and
                    // "2-4" fail.
                    if (dayOfWeek.matches(".*[A-Za-z\\-*/#?089].*")) {

                        final String msg =   "Invalid cron schedule for WEEKLY Sched (Invalid day (1-7) or separator, only comma allowed): " + entity.getClass().getSimpleName();
                        logger.error(msg);
                        constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", new String[]{entity.getClass().getSimpleName()}));
                    }
                } else if (JobExecutionType.MONTHLY == type) {
                    // MONTHLY needs second "0", month "*", day-of-week "?" and year "*"; for
                    // example, "0 0 3 1,15 * ?" passes.
                    if ( !"0".equals(second) || !"*".equals(month) || !"?".equals(dayOfWeek) || !"*".equals(year)) {

                        final String msg =   "Invalid cron schedule for MONTHLY Sched: " + entity.getClass().getSimpleName();
                        logger.error(msg);
                        constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", new String[]{entity.getClass().getSimpleName()}));
                    }
                    // The pattern likewise flags a disallowed character anywhere in the value.
                    if (dayOfMonth.matches(".*[A-Za-z\\-*/?].*")) {

                        // Letters such as L or W, ranges, "*", steps and "?" are flagged; "1,15"
                        // is accepted and "1-15" is not.
                        final String msg =   "Invalid cron schedule for MONTHLY Sched (Invalid day separator, only comma allowed): " + entity.getClass().getSimpleName();
                        logger.error(msg);
                        constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", new String[]{entity.getClass().getSimpleName()}));
                    }
                }
            }
        }
        // An empty list means every check passed.
        return constraintViolations;
    }

    /**
     * Return cron string if valid or null if not
     * @param trigger
     * @return
     */

    public static final String checkCronTrigger(String trigger) {
        // The argument must be non-null because trim is called on it directly; the trimmed form is
        // what gets returned.
        trigger = trigger.trim();

        try {
            // The trigger is built only to parse the expression and is then discarded; all that
            // matters is whether the constructor throws, and UTC keeps parsing independent of the
            // server zone.
            new CronTrigger(trigger, TimeZone.getTimeZone("UTC"));
            return trigger;
        } catch (IllegalArgumentException ia) {
            // The parser's message goes to the log only; callers see null and add their own
            // violation.
            logger.error("Invalid cron string: " + ia.getMessage());
            return null;
        }
    }

    /**
     * Decides which types count as duplicates in checkDuplicateScheduleType: equal types match,
     * IMMEDIATE and SINGLE match only themselves, and every other pair, such as DAILY with
     * MONTHLY, counts as the same.
     */
    private boolean isSameTypeSchedule(@NotNull JobExecutionType firstType, @NotNull JobExecutionType secondType) {

        if (firstType == secondType) {
            return true;
        } else {
            // IMMEDIATE only matches itself
            if (firstType == JobExecutionType.IMMEDIATE || secondType == JobExecutionType.IMMEDIATE) {
                return false;
            }
            if (firstType == JobExecutionType.SINGLE || secondType == JobExecutionType.SINGLE) {
                return false;
            }
            // All other combinations are treated as the same type.
            return true;
        }
    }

    /**
     * Lists every stored entity of jobClass and returns the single one whose type is compatible
     * with jobType; null comes back when none match, when the list is null or empty, and when two
     * or more match.
     */
    private <S extends ManagementEntity> S checkDuplicateScheduleType(@NotNull Class<S> jobClass,@NotNull JobExecutionType jobType, RepositoryParam repositoryParam) {
        Class cronClass = ((jobType == JobExecutionType.IMMEDIATE) ? (Class) JobExecutionImmediate.class : (Class) JobExecutionCron.class) ;
        EntityList<S> schedules = managementEntityRepository.getAll(jobClass, ConfigurationEntityRepository.NO_SORT, -1L, -1L, repositoryParam);

        if (null != schedules && schedules.getCount() > 0) {
            S scheduleOfType = null;

            for (S schedule : schedules.getEntities()) {
                // Each entity is cast to JobExecution to read its type, so jobClass must be a
                // JobExecution type.
                if (this.isSameTypeSchedule(((JobExecution)schedule).getScheduleType(), jobType)) {
                    if (null == scheduleOfType) {
                        scheduleOfType = schedule;
                    } else {
                        // More than one schedule of the same type: log an error and return null.
                        logger.error("Multiple instances of a schedule of type:" + jobClass.getSimpleName() + "/" + jobType  + " exist");
                        return null;
                    }

                }
            }
            return scheduleOfType;
        } else {
            return  null;
        }
    }
}
