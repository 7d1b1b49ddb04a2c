/*
 * Validates a time-zone string for the TimeZone annotation. A null or empty value is rejected and
 * the plain value "UTC" is accepted. A value in label form must match the label rebuilt from the
 * zone's current offset. Any other value must be a zone id that Joda-Time accepts.
 */
package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.TimeZone;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class TimeZoneValidator implements ConstraintValidator<TimeZone, String> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TimeZoneValidator.class);

    @Override
    public void initialize(TimeZone timeZone) {

    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {

        // Spring's isEmpty treats both null and "" as empty, so neither is ever valid.
        if(StringUtils.isEmpty(value)){
            return false;
        }

        // UTC on its own is accepted
        if ("UTC".equals(value)) {
            return true;
        }

        // If the given value has the UTC offset
        if (value.matches(TimeZone.PATTERN)) {
            // The part after the first whitespace is taken as the zone id.
            String[] tz = value.split("\\s", 2);
            DateTimeZone dtz;
            try {
                dtz = DateTimeZone.forID(tz[1]);
            } catch(IllegalArgumentException iae) {
                LOGGER.error("Unrecognized timezone id/region: " + value);
                return false;
            }
            DateTimeFormatter dtf = DateTimeFormat.forPattern("ZZ");
            long currentTime = System.currentTimeMillis();
            String actualOffset = dtf.withZone(dtz).print(currentTime + dtz.getOffsetFromLocal(currentTime));
            // The value only passes if the id is in the form the zone reports and the offset is
            // the one in effect right now. For example, "(UTC-05:00) America/New_York" is rejected
            // while New York is on -04:00. Trailing spaces are trimmed before the comparison.
            if (!String.format(TimeZone.FORMAT, actualOffset, dtz.getID()).equals(value.trim())) {
                LOGGER.error("Invalid offset and zone id combination");
                return false;
            }
        } else {
            // Check if the given value is one of java's DateTimeZone
            try {
                // Plain ids such as "Europe/Paris" are accepted whenever Joda-Time can resolve
                // them, with no offset check.
                DateTimeZone.forID(value);
            }catch(IllegalArgumentException iae) {
                LOGGER.error("Unrecognized timezone id/region: " + value);
                return false;
            }
        }

        return true;
    }
}
