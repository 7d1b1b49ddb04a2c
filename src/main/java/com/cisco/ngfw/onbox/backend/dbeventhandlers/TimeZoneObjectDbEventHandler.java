/*
 * Normalises and completes time zone objects around database writes and reads. Before a create or
 * edit, the daylight-saving date range strings are parsed and printed again in one strict pattern,
 * and any incoming timeZone text is dropped. After each write and each read, timeZone is rebuilt
 * from timeZoneId and the zone's current UTC offset. So timeZone is never kept from client input:
 * it is derived, and it can change with daylight saving between reads.
 */
package com.cisco.ngfw.onbox.backend.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.ConfigEntityDbEventHandler;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.models.DayLightSavingDateRange;
import com.cisco.ngfw.onbox.models.TimeZoneObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

/**
 * Event handler class for {@code TimeZoneObject}.
 */
@Component
public class TimeZoneObjectDbEventHandler implements ConfigEntityDbEventHandler<TimeZoneObject> {

    private static Logger logger = LoggerFactory.getLogger(TimeZoneObjectDbEventHandler.class);


    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public void beforeDbWriteEvent(TimeZoneObject entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        if (dbEventParams != null ) {
            DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();

            // Only creates and edits are normalised; every other event type falls through
            // unchanged.
            switch (dbEvent) {
                case CREATE:
                case EDIT:
                    beforeCreateOrUpdateTimeZoneObject(entity);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void afterDbWriteEvent(TimeZoneObject timeZoneObject, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        buildTimeZone(timeZoneObject);
    }

    public void afterDbReadEvent(Collection<TimeZoneObject> entities, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        for (TimeZoneObject timeZoneObject : entities) {
            buildTimeZone(timeZoneObject);
        }
    }

    /**
     * Make modifications to the parameters before a {@code TimeZoneObject} is
     * written to the database.
     */
    private void beforeCreateOrUpdateTimeZoneObject(TimeZoneObject timeZoneObject) {
        formatDateTime(timeZoneObject);

        if (StringUtils.isNotBlank(timeZoneObject.getTimeZone())) {
            // Runs after the date formatting; the client's text is cleared so it is not stored,
            // and buildTimeZone fills the field in again after the write.
            timeZoneObject.setTimeZone(null);  // Ignore @timeZone placeholder attribute
        }
    }

    /**
     * Complete the correct value of timeZone from timeZoneId
     */
    private void buildTimeZone(TimeZoneObject timeZoneObject){
        String tzId = timeZoneObject.getTimeZoneId();
        // ZoneId.of throws for an id it does not know, so an unknown stored id makes the read or
        // write event fail.
        ZoneId zoneId = ZoneId.of(tzId);
        // The offset is taken for the current moment, so zones with daylight saving give different
        // text by season: Europe/Paris yields "(UTC+02:00) Europe/Paris" in summer and
        // "(UTC+01:00) Europe/Paris" in winter.
        ZoneOffset offset = zoneId.getRules().getOffset(LocalDateTime.now());
        // ZoneOffset prints a zero offset as "Z", so an id of "UTC" gives "(UTCZ) UTC".
        String timeZone = String.format("(UTC%s) %s", offset.toString(), tzId);
        timeZoneObject.setTimeZone(timeZone);
    }

    /**
     * Convert incoming date with respect to dst date range in the format yyyy-MM-dd'T'HH:mm
     */
    private void formatDateTime(TimeZoneObject timeZoneObject){
        DayLightSavingDateRange dstDateRange = timeZoneObject.getDstDateRange();
        if(!ObjectUtils.isEmpty(dstDateRange)) {
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
            // Strict parsing rejects impossible values such as month 13 or day 32 instead of
            // rolling them into the next month or year.
            dateTimeFormat.setLenient(false);
            try {
                // Parsing then printing pads short fields, so "2024-3-5T1:7" becomes
                // "2024-03-05T01:07"; text after the minutes is dropped because parse stops there.
                dstDateRange.setStartDateTime(dateTimeFormat.format(dateTimeFormat.parse(dstDateRange.getStartDateTime())));
                dstDateRange.setEndDateTime(dateTimeFormat.format(dateTimeFormat.parse(dstDateRange.getEndDateTime())));
            } catch (ParseException e) {
                // On a bad value the error is only logged: the write goes on, the failing string
                // stays as sent, and if only the end fails the start has already been rewritten.
                logger.error("Invalid ISO Format", e);
            }
        }
    }
}
