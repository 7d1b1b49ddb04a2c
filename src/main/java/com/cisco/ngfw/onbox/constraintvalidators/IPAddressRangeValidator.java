/*
 * Checks an IPAddressRange-constrained string by asking IPAddressRangeAndPoolUtils for violation
 * templates; each template is added as its own violation and the value passes only when none come
 * back.
 */
package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.IPAddressRange;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressRangeAndPoolUtils;

import java.util.List;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IP Address Range Validator
 */
public class IPAddressRangeValidator implements ConstraintValidator<IPAddressRange, String> {
    private static Logger logger = LoggerFactory.getLogger(IPAddressRangeValidator.class);

    private IPAddressRange constraintAnnotation;

    @Override
    public void initialize(IPAddressRange constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {

        // With allowNull true a null value passes; with it false, null skips both branches and
        // fails at the last return.
        boolean allowNull = constraintAnnotation.allowNull();

        if (allowNull && value == null) {
            return true;
        } else if (value != null) {
            List<String> constraintViolationTemplates = IPAddressRangeAndPoolUtils.validateIPAddressRange(value);
            // An empty template list leaves the default violation untouched and makes the method
            // return true; otherwise the default is disabled and replaced by all returned
            // templates.
            for (String constraintViolationTemplate : constraintViolationTemplates) {
                /* Suppress default constraint violation message */
                context.disableDefaultConstraintViolation();
                context.buildConstraintViolationWithTemplate(constraintViolationTemplate).addConstraintViolation();
            }
            return constraintViolationTemplates.isEmpty();
        }

        return false;
    }

}
