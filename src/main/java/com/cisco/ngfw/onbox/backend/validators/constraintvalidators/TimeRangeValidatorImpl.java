/*
 * Checks that a Time value lies within the inclusive min..max bounds of the TimeRange annotation
 * on the validated element, after converting the value into the annotation's time unit. Nothing is
 * kept from initialize, so isValid reads the annotation from the constraint descriptor on every
 * call. That lookup requires the context to be Hibernate Validator's implementation class.
 */
package com.cisco.ngfw.onbox.backend.validators.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.TimeRange;
import com.cisco.ngfw.onbox.constraintvalidators.TimeRangeValidator;
import com.cisco.ngfw.onbox.models.Time;

import java.util.concurrent.TimeUnit;

import javax.validation.ConstraintValidatorContext;
import javax.validation.metadata.ConstraintDescriptor;

import org.hibernate.validator.internal.engine.constraintvalidation.ConstraintValidatorContextImpl;
import org.springframework.stereotype.Component;

@Component
public class TimeRangeValidatorImpl implements TimeRangeValidator {

    @Override
    public void initialize(TimeRange constraintAnnotation) {
        return;
    }

    @Override
    public boolean isValid(Object val, ConstraintValidatorContext constraintValidatorContext) {

        // A null value passes, leaving presence checks to other constraints.
        if (null == val) {
            return true;
        }

        // For a value of the wrong type, the default message is replaced with a dedicated
        // template.
        if (!(val instanceof Time)) {
            constraintValidatorContext.disableDefaultConstraintViolation();
            constraintValidatorContext.buildConstraintViolationWithTemplate("VAL.invalidObjectForTimeRangeAnnotation").addConstraintViolation();
            return false;
        }

        Time entity = (Time)val;

        //
        // Sanity check: a Time without value or unit is treated as invalid
        //
        if (null == entity.getValue() || null == entity.getTimeUnit()) {
            // This fails with the default violation message, because the default is not disabled
            // here.
            return false;
        }

        ConstraintDescriptor<?> descriptor = ((ConstraintValidatorContextImpl) constraintValidatorContext).getConstraintDescriptor();
        TimeRange constraintAnnotation = (TimeRange) descriptor.getAnnotation();

        long min = constraintAnnotation.min();
        long max = constraintAnnotation.max();
        TimeUnit unit = constraintAnnotation.timeUnit();

        // TimeUnit.convert truncates toward zero when converting to a coarser unit. With unit
        // MINUTES, min 1 and max 60, a value of 90 SECONDS becomes 1 and passes, while 59 SECONDS
        // becomes 0 and fails.
        long valInTermsOfTimeUnit = unit.convert(entity.getValue(), entity.getTimeUnit());

        return  max>= valInTermsOfTimeUnit && valInTermsOfTimeUnit >= min;

    }
}
