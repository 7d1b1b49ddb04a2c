/*
 * Declares the validator contract for the TimeRange constraint, for values of any type.
 */
package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.TimeRange;

import javax.validation.ConstraintValidator;

public  interface TimeRangeValidator extends ConstraintValidator<TimeRange, Object> {
}
