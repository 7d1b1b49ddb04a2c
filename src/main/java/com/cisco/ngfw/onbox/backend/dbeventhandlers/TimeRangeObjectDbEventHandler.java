/*
 * Prepares time range objects just before they are written. On create it picks the next free
 * timeRangeObjectId in a fixed range. On edit it copies the id from the stored copy with the same
 * UUID, so edits never change it. Both paths then rewrite the effective start and end strings into
 * one minute-precision form, leaving the Started and Never End markers as they are. Read results
 * pass through unchanged.
 */
package com.cisco.ngfw.onbox.backend.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.ConfigEntityDbEventHandler;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams.DbEventType;
import com.cisco.ngfw.onbox.backend.util.NumberIdFieldAssignmentUtils;
import com.cisco.ngfw.onbox.constants.TimeRangeObjectConstants;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.TimeRangeObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TimeRangeObjectDbEventHandler implements ConfigEntityDbEventHandler<TimeRangeObject> {

    private static Logger logger = LoggerFactory.getLogger(TimeRangeObjectDbEventHandler.class);

    private NumberIdFieldAssignmentUtils numberIdFieldUtilBean;
    private ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Inclusive bounds for new ids: 1 through 0xFFFFFFFF, which is 4294967295, the largest
     * unsigned 32-bit value. 0 lies outside these bounds.
     */
    private static final long MINIMUM_INCLUSIVE_ID = 1L;
    private static final long MAXIMUM_INCLUSIVE_ID = 0x000000FFFFFFFFL;

    @Autowired
    public TimeRangeObjectDbEventHandler(NumberIdFieldAssignmentUtils numberIdFieldUtilBean, ConfigurationEntityRepository configurationEntityRepository) {
        this.numberIdFieldUtilBean = numberIdFieldUtilBean;
        this.configurationEntityRepository = configurationEntityRepository;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beforeDbWriteEvent(TimeRangeObject entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // Null params leave the entity unchanged. Event types other than CREATE and EDIT also fall
        // through with no action.
        if (dbEventParams == null) {
            return;
        }

        DbEventType dbEvent = dbEventParams.getDbEventType();

        if (dbEvent == DbEventType.CREATE) {
            beforeCreateTimeRangeObject(entity);
        } else if (dbEvent == DbEventType.EDIT) {
            beforeEditTimeRangeObject(entity, repositoryParam);
        }
    }

    private void beforeCreateTimeRangeObject(ConfigEntity entity) {

        // Asks the helper for an unused timeRangeObjectId value of TimeRangeObject within the
        // bounds above. A null answer means no free value, and the write is aborted with an
        // IllegalStateException.
        Long nextValue = numberIdFieldUtilBean.findNextAvailableLongValue(
                TimeRangeObject.class, "timeRangeObjectId", MINIMUM_INCLUSIVE_ID, MAXIMUM_INCLUSIVE_ID);

        if (nextValue == null) {
            logger.error("A timeRangeObjectId could not be assigned");
            throw new IllegalStateException();
        }

        TimeRangeObject troEntity = (TimeRangeObject) entity;
        troEntity.setTimeRangeObjectId(nextValue);
        // format effectiveStartDateTime and effectiveEndDateTime
        formatDateTime((TimeRangeObject) entity);
    }

    private void beforeEditTimeRangeObject(ConfigEntity entity, RepositoryParam repositoryParam) {
        // keep the id already stored for this object
        TimeRangeObject troFromDb = configurationEntityRepository.getObjectByUuid(TimeRangeObject.class,
                entity.getUuid(), repositoryParam);
        TimeRangeObject troEntity = (TimeRangeObject) entity;
        // An edit with no stored object of the same UUID has no id to keep, so it fails with an
        // IllegalStateException rather than taking a fresh id.
        if (troFromDb != null) {
            troEntity.setTimeRangeObjectId(troFromDb.getTimeRangeObjectId());
            formatDateTime((TimeRangeObject) entity);
        } else {
            logger.error("A timeRangeObjectId could not be assigned");
            throw new IllegalStateException();
        }
    }

    /**
     * Normalises each date-time field on its own, except a value equal to its marker. A value that
     * fails to parse is only logged and stays as it was. Because the start field is handled first,
     * a bad start also leaves the end field unformatted.
     */
    private void formatDateTime(TimeRangeObject entity) {
        // format effectiveStartDateTime and effectiveEndDateTime to "yyyy-MM-dd'T'HH:mm"
        TimeRangeObject timeRangeObject = entity;
        try {
            // for effectiveStartDateTime
            String startDateTime = timeRangeObject.getEffectiveStartDateTime();
            if (!defaultValueForDateTime(startDateTime, TimeRangeObjectConstants.EFFECTIVE_START_DATE_TIME)) {
                updateEffectiveStartAndEndDateTime(timeRangeObject, startDateTime,
                        TimeRangeObjectConstants.EFFECTIVE_START_DATE_TIME);
            }

            // for effectiveEndDateTime
            String endDateTime = timeRangeObject.getEffectiveEndDateTime();
            if (!defaultValueForDateTime(endDateTime, TimeRangeObjectConstants.EFFECTIVE_END_DATE_TIME)) {
                updateEffectiveStartAndEndDateTime(timeRangeObject, endDateTime,
                        TimeRangeObjectConstants.EFFECTIVE_END_DATE_TIME);
            }
        } catch (ParseException e) {
            logger.error("Invalid ISO Format", e);
        }
    }

    private void updateEffectiveStartAndEndDateTime(TimeRangeObject timeRangeObject, String dateTimeValue,
            String dateTimeField) throws ParseException {
        // A new formatter is built per call, since SimpleDateFormat is not thread-safe.
        // Non-lenient parsing rejects out-of-range parts such as month 13. Parsing and then
        // formatting pads the fields, so 2024-3-5T9:07 becomes 2024-03-05T09:07.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        dateTimeFormat.setLenient(false);

        if (StringUtils.equals(TimeRangeObjectConstants.EFFECTIVE_START_DATE_TIME, dateTimeField)) {
            timeRangeObject.setEffectiveStartDateTime(dateTimeFormat.format(dateTimeFormat.parse(dateTimeValue)));
        } else {
            timeRangeObject.setEffectiveEndDateTime(dateTimeFormat.format(dateTimeFormat.parse(dateTimeValue)));
        }
    }

    private boolean defaultValueForDateTime(String dateTime, String dateTimeField) {
        // The marker depends on the field: Started for the start key, Never End for any other key.
        // The result is true only for an exact, case-sensitive match, so a value such as started
        // still goes to the parser.
        String defaultValue = StringUtils.equals(TimeRangeObjectConstants.EFFECTIVE_START_DATE_TIME, dateTimeField)
                ? TimeRangeObjectConstants.STARTED : TimeRangeObjectConstants.NEVER_END;

        return StringUtils.isNotBlank(dateTime) && StringUtils.equals(dateTime, defaultValue);
    }

    public void afterDbReadEvent(
            Collection<TimeRangeObject> queryResultEntities, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
    }

}
