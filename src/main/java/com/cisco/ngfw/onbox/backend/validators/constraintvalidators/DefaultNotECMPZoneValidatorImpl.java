/*
 * Fallback validator for the NotECMPZoneInterface constraint: isValid returns true for every value
 * without reading the value or context.
 */
package com.cisco.ngfw.onbox.backend.validators.constraintvalidators;

import com.cisco.ngfw.onbox.constraintvalidators.NotECMPZoneInterfaceValidator;

import javax.validation.ConstraintValidatorContext;

public class DefaultNotECMPZoneValidatorImpl implements NotECMPZoneInterfaceValidator {

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        return true;
    }
}
