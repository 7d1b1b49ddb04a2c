package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.constraintvalidators.TimeZoneValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Annotation that should be applied to fields to validate that they are of type
 * {@link java.lang.String} and that the value is valid.
 *
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {TimeZoneValidator.class})
public @interface TimeZone {
    /**
     * Message that should be displayed if the string val is not valid
     * @return
     * Message string
     */
    String message() default "VAL.timezoneMalformed";

    /**
     * To categorize the constraint
     * @return
     * Groups of constraints
     */
    Class<?>[] groups() default {};

    /**
     * To categorize the Payload
     * @return
     * Constraint payloads.
     */
    Class<? extends Payload>[] payload() default {};

    /**
     * Pattern representing the way the time zones should be displayed to the user
     */
    String PATTERN = "\\(UTC[+-]\\d{2}:\\d{2}\\) .+";
    /**
     * Format used to build a time zone string from an offset and a zone id.
     */
    String FORMAT = "(UTC%s) %s";
}
