package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.IP;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * IP Address Validator
 */
public class IPAddressValidator extends IPValidator implements ConstraintValidator<IP, String> {

    /**
     * Set by initialize; validateIPAddressField reads it, so calling that method first would fail
     * on null.
     */
    private IP constraintAnnotation;

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        return validateIPAddressField(value, context);
    }

    /**
     * set error message in ConstraintValidatorContext when the address is invalid
     * @param ipAddress to be validated
     * @param constraintContext context receiving the constraint violation
     * @return true if the address is null or valid, false otherwise
     */
    public boolean validateIPAddressField(String ipAddress, ConstraintValidatorContext constraintContext) {
        boolean allowMulticast = constraintAnnotation.allowMulticast();
        boolean allowRD = constraintAnnotation.allowRD();
        boolean allowLoopback = constraintAnnotation.allowLoopback();

        // Null passes; blank strings also pass because the string-level check skips them.
        if (ipAddress != null) {
            String errorMsg = validateIPAddressField(ipAddress, allowMulticast, allowRD, allowLoopback);
            if (errorMsg != null) {
                // Replaces the generic annotation message with the specific code, such as the
                // multicast or loopback one.
                constraintContext.disableDefaultConstraintViolation();
                constraintContext.buildConstraintViolationWithTemplate(errorMsg).addConstraintViolation();
                return false;
            }
        }
        return true;
    }

    @Override
    public void initialize(IP constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
    }
}
