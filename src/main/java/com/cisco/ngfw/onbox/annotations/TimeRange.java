/*
 * Declares a Bean Validation constraint checked by TimeRangeValidator, which reads min, max and
 * timeUnit from each use.
 */
package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.constraintvalidators.TimeRangeValidator;

import java.util.concurrent.TimeUnit;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated time, converted to {@code timeUnit}, must lie between {@code min} and {@code max} (both included).
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {TimeRangeValidator.class})
public @interface TimeRange {

    String message() default "VAL.valueNotInRange";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // min and max have no defaults, so every use states both bounds.
    long min();

    long max();

    // Unit the bounds are given in, milliseconds unless a use sets another. For example, timeUnit
    // SECONDS with min 1 and max 60 spans one second to one minute.
    TimeUnit timeUnit() default TimeUnit.MILLISECONDS;
}
