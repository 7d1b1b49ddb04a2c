package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.DateUtils;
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
 * Validates recurring and single-shot jobs; every check appends to the violation list instead of
 * stopping at the first error, except where a method returns early.
 */
@Component
public class JobExecutionScheduledValidator<T extends JobExecutionCron> extends JobExecutionValidator<T> {

    @Autowired
    ManagementEntityRepository managementEntityRepository;

    private static Logger logger = LoggerFactory.getLogger(JobExecutionScheduledValidator.class);

    /**
     * Validate the creation of a new job.
     *
     * Checks:
     *      If an existing job type exists, log/return error
     *      If a scheduled job and the cron is null, log/return error
     *      If cron is non-null, validate the cron
     *
     * @param action create/update/delete
     * @param entity a new job entity that is to be created
     * @param context validation context
     * @return list of violations, non-null
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, T entity, ManagementEntityValidationContext context)
    {
        RepositoryParam repositoryParam = new RepositoryParam();
        List<MessageData> constraintViolations = super.validateCreate(action, entity, context);

        // check for existing job, single instance allowed
        T scheduleOrig = (T) checkDuplicateScheduleType(entity.getClass(), entity.getScheduleType(), repositoryParam);

        if (null == scheduleOrig) {
            // A null cron string is reported on its own, because validateRecursiveTrigger would
            // split it without checking for null.
            String runTimes = ((JobExecutionCron) entity).getRunTimes();
            if (null == runTimes) {
                logger.error("Unable to create a new schedule. Missing cron string: " + entity.getClass().getSimpleName());
                constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", entity.getClass().getSimpleName()));
                return constraintViolations;
            } else {
                constraintViolations.addAll(validateRecursiveTrigger(entity));
                return constraintViolations;
            }
        } else {
            logger.error("Unable to create a new schedule. A pending schedule exist of type: "
                    + entity.getClass().getSimpleName() + "/" + scheduleOrig.getScheduleType());
            constraintViolations.add(new MessageData("VAL.scheduleExist", scheduleOrig.getScheduleType()));
            return constraintViolations;
        }
    }

    /**
     * Validate the modification of an existing scheduled job.
     *
     * Checks:
     *      If an existing job type does not exist, log/return error
     *      If a scheduled job and the cron is null, log/return error
     *      If cron is non-null, validate the cron
     *
     * @param action create/update/delete
     * @param entity an existing job entity that is to be updated
     * @param context validation context
     * @return list of violations, non-null
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, T entity, ManagementEntityValidationContext context) {

        RepositoryParam repositoryParam = new RepositoryParam();
        List<MessageData> constraintViolations = super.validateUpdate(action, entity, context);

        // The lookup is by uuid, so a missing record only adds a violation; the cron checks below
        // still run.
        T scheduleOrig = (T) managementEntityRepository.getObjectByUuid(entity.getClass(), entity.getUuid(), repositoryParam);

        if (null == scheduleOrig) {
            logger.error("Unable to modify an existing schedule. No pending schedule of type: " + entity.getClass().getSimpleName());
            constraintViolations.add(new MessageData("VAL.scheduleDoesNotExist"));
        }

        String runTimes = entity.getRunTimes();
        if (null == runTimes) {
            logger.error("Unable to create a new schedule. Missing cron string: " + entity.getClass().getSimpleName());
            constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", entity.getClass().getSimpleName()));
            return constraintViolations;
        } else {
            constraintViolations.addAll(validateRecursiveTrigger(entity));
            return constraintViolations;
        }
    }

    /**
     * Validate the deletion of an existing scheduled job.
     *
     * Checks:
     *      If a job entity type does not exists, log/return error
     *
     * @param action create/update/delete
     * @param entity an existing job entity that is to be deleted
     * @param context validation context
     * @return list of violations, non-null
     */
    @Override
    protected List<MessageData> validateDelete(ActionType action, T entity, ManagementEntityValidationContext context)
    {
        RepositoryParam repositoryParam = new RepositoryParam();
        List<MessageData> constraintViolations = super.validateDelete(action, entity, context);
        T scheduleOrig = (T) managementEntityRepository.getObjectByUuid(entity.getClass(), entity.getUuid(), repositoryParam);

        if (null == scheduleOrig) {
            logger.error("Unable to delete a schedule. No pending schedule of type: " + entity.getClass().getSimpleName());
            constraintViolations.add(new MessageData("VAL.scheduleDoesNotExist", entity.getUuid()));
        }

        return constraintViolations;
    }

    /**
     * Validate the CRON trigger string with respect to the job schedule type.
     *
     * Checks:
     *      cron string has valid spring CRON syntax
     *      job type is of scheduled type
     *      given current time, first run is not in the past
     *
     * @param entity a scheduled job
     * @return list of violations
     */
    private List<MessageData> validateRecursiveTrigger(T entity) {

        ArrayList<MessageData> constraintViolations = new ArrayList<>();
        JobExecutionType type = entity.getScheduleType();

        // CRON is rejected outright; IMMEDIATE and NONE are rejected next, so only SINGLE, DAILY,
        // WEEKLY and MONTHLY can pass.
        if (JobExecutionType.CRON == entity.getScheduleType()) {
            logger.error(entity.getScheduleType().getLabel() + " is not supported in this release.");
            constraintViolations.add(new MessageData("VAL.scheduleInvalidType", entity.getClass().getSimpleName()));
        }

        if (JobExecutionType.IMMEDIATE == entity.getScheduleType() || JobExecutionType.NONE == entity.getScheduleType()) {
            constraintViolations.add(new MessageData("VAL.scheduleInvalidType", entity.getClass().getSimpleName()));
        }

        String runTimes = ((JobExecutionCron) entity).getRunTimes();

        // Splits on single whitespace characters, so repeated spaces give empty tokens and change
        // the token count.
        String[] components = runTimes.split("\\s");
        if (components.length >= 6 && components.length <= 7) {
            String vSec     = components[0];
            String vMinutes = components[1];
            String vHours   = components[2];
            String vDayMon  = components[3];
            String vMonth   = components[4];
            String vDayWeek = components[5];
            // the year is optional and defaults to any year
            String vYear    = (components.length == 7) ? components[6] : "*";

            // The seconds field must be one fixed value, so lists, ranges, steps and "*" are all
            // rejected.
            if (vSec.contains(",") || vSec.contains("-") || vSec.contains("/") || vSec.equals("*")) {
                // second level scheduling not to be used
                logger.error("Invalid cron string, second-level scheduling: " + entity.getClass().getSimpleName());
                constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", entity.getClass().getSimpleName()));
            }

            // Rejects every-minute patterns and steps of 1 to 4 minutes; for example "0/5" passes
            // but "0/4" fails.
            if (vMinutes.contains("-") || vMinutes.contains(",") || vMinutes.equals("*")
                    || vMinutes.endsWith("/1") || vMinutes.endsWith("/2") || vMinutes.endsWith("/3") || vMinutes.endsWith("/4")) {
                // minute-level scheduling not to be used
                logger.error("Invalid cron string, minute-level scheduling: " + entity.getClass().getSimpleName());
                constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", entity.getClass().getSimpleName()));
            }

            // Hours must be a single value or "*".
            if (vHours.contains(",") || vHours.contains("-") || vHours.contains("/")) {
                // hour sub-scheduling not to be used
                logger.error("Invalid cron string, hour sub-scheduling: " + entity.getClass().getSimpleName());
                constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", entity.getClass().getSimpleName()));
            }

            // SINGLE only skips the Spring parser check, because it needs a fixed year and Spring
            // cron has no year field.
            if (JobExecutionType.SINGLE == type) {
                // note: only format supported right now = sec min hr do mo - mo yr

                if ("0".equals(vSec) && "?".equals(vDayWeek) && !"*".equals(vYear)) {
                    Date scheduledDate = DateUtils.cronToDate(entity.getRunTimes(), entity.getScheduleType());
                    if (null != scheduledDate) {
                        Date now = new Date();
                        // A date in the past would never fire, so it is rejected against the
                        // current clock.
                        if (scheduledDate.before(now)) {
                            logger.error("Unable to parse start trigger for single-shot schedule. Date is in the past:" + entity.getClass().getSimpleName());
                            constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", entity.getClass().getSimpleName()));
                        }
                    } else {
                        logger.error("Unable to parse start trigger for single-shot schedule:" + entity.getClass().getSimpleName());
                        constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", entity.getClass().getSimpleName()));
                    }
                } else {
                    logger.error("Invalid cron schedule for SINGLE Sched: " + entity.getClass().getSimpleName());
                    constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", entity.getClass().getSimpleName()));
                }
            } else {
                 // Specific Sched-Types like Daily/Weekly..
                if (null == checkCronTrigger(runTimes)) {
                    logger.error("Unable to create a new schedule. Invalid cron string: " + entity.getClass().getSimpleName());
                    constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", entity.getClass().getSimpleName()));
                } else {
                    if (JobExecutionType.DAILY == type) {
                        if (!"0".equals(vSec) || !"*".equals(vDayMon) || !"*".equals(vMonth)) {
                            logger.error("Invalid cron schedule for DAILY Sched: " + entity.getClass().getSimpleName());
                            constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", entity.getClass().getSimpleName()));
                        }
                    } else if (JobExecutionType.WEEKLY == type) {
                        // WEEKLY leaves day of month as "?" and lets day of week carry the
                        // schedule.
                        if (!"0".equals(vSec) || !"?".equals(vDayMon) || !"*".equals(vMonth) || !"*".equals(vYear)) {
                            logger.error("Invalid cron schedule for WEEKLY Sched: " + entity.getClass().getSimpleName());
                            constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", entity.getClass().getSimpleName()));
                        }
                        // validate days "1-7", only separator-comma(",") at this point
                        // note: convert all separator to comma. Same validation for Monthly (below)
                        if (vDayWeek.matches(".*[A-Za-z\\-*/#?089].*")) {
                            // allow only comma/digits.
                            logger.error("Invalid cron schedule for WEEKLY Sched (Invalid day (1-7) or separator, only comma allowed): "
                                    + entity.getClass().getSimpleName());
                            constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", entity.getClass().getSimpleName()));
                        }
                    } else if (JobExecutionType.MONTHLY == type) {
                        // MONTHLY is the mirror of WEEKLY: day of month carries the schedule and
                        // day of week must be "?".
                        if (!"0".equals(vSec) || !"*".equals(vMonth) || !"?".equals(vDayWeek) || !"*".equals(vYear)) {
                            logger.error("Invalid cron schedule for MONTHLY Sched: " + entity.getClass().getSimpleName());
                            constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", entity.getClass().getSimpleName()));
                        }
                        if (vDayMon.matches(".*[A-Za-z\\-*/?].*")) {
                            // only comma allowed right now
                            logger.error("Invalid cron schedule for MONTHLY Sched (Invalid day separator, only comma allowed): "
                                    + entity.getClass().getSimpleName());
                            constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", entity.getClass().getSimpleName()));
                        }
                    }
                }
            }
        } else {
            logger.error("Invalid cron string, invalid number of tokens: " + entity.getClass().getSimpleName());
            constraintViolations.add(new MessageData("VAL.scheduleInvalidTrigger", entity.getClass().getSimpleName()));
        }
        return constraintViolations;
    }

    /**
     * Returns the trimmed trigger when Spring accepts it and null otherwise; a null argument
     * throws, because trim is called before the try block.
     */
    public static final String checkCronTrigger(String trigger) {
        trigger = trigger.trim();
        try {
            new CronTrigger(trigger, TimeZone.getTimeZone("UTC"));
            return trigger;
        } catch (IllegalArgumentException ia) {
            logger.error("Invalid cron string: " + ia.getMessage());
            return null;
        }
    }

    /**
     * You can't have a recurring schedule and single-shot pending at the same time.
     * But immediates can be run anytime as they are not scheduled.
     */

    private boolean isSameTypeSchedule(@NotNull JobExecutionType firstType, @NotNull JobExecutionType secondType) {
        if (firstType == secondType) {
            return true;
        } else if ((firstType == JobExecutionType.IMMEDIATE) || (secondType == JobExecutionType.IMMEDIATE)) {
            return false;
        } else if ((firstType == JobExecutionType.SINGLE)    || (secondType == JobExecutionType.SINGLE)) {
            return false;
        } else {
            return true;
        }
    }

    private <S extends ManagementEntity> S checkDuplicateScheduleType(@NotNull Class<S> classType,
                                                                      @NotNull JobExecutionType jobType, RepositoryParam param) {

        // jobClass is computed but the lookup below uses classType.
        Class jobClass = (jobType == JobExecutionType.IMMEDIATE) ? JobExecutionImmediate.class : JobExecutionCron.class;

        // only one instance of each job is allowed
        EntityList<S> schedules = managementEntityRepository.getAll(classType, ConfigurationEntityRepository.NO_SORT, -1L, -1L, param);
        if ((null == schedules) || (schedules.getCount() <= 0L)) {
            return null;
        }
        S   scheduleOfType = null;
        for (S schedule: schedules.getEntities()) {
            if (isSameTypeSchedule(((JobExecution) schedule).getScheduleType(), jobType)) {
                if (null == scheduleOfType) {
                    scheduleOfType = schedule;
                } else {
                    logger.error("Multiple instances of a schedule of type:" + classType.getSimpleName() + "/" + jobType +  " exist");
                    // Finding more than one conflict gives null, which callers read as no
                    // conflict.
                    return null;
                }
            }
        }
        return scheduleOfType;
    }
}
