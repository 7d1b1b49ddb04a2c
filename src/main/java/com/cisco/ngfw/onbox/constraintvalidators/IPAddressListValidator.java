/*
 * Validates each string in a list against the IP constraint by delegating to a private
 * IPAddressValidator's flag-based check, adding one violation per bad entry so that every failing
 * address is reported, not only the first.
 */
package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.IP;

import java.util.List;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * IP Address list validator
 */
public class IPAddressListValidator extends IPValidator implements ConstraintValidator<IP, List<String>> {

    /**
     * Set by initialize; isValid reads its flags for any non-empty list, so initialize must run
     * before isValid.
     */
    private IP constraintAnnotation;
    private IPAddressValidator ipAddressValidator;

    /**
     * Create a new IPAddressListValidator
     */
    public IPAddressListValidator() {
        super();
        ipAddressValidator = new IPAddressValidator();
    }

    @Override
    public void initialize(IP constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
    }

    @Override
    public boolean isValid(List<String> value, ConstraintValidatorContext context) {
        boolean allValid = true;
        if (value == null || value.isEmpty()){
            return allValid;
        }

        boolean allowMulticast = constraintAnnotation.allowMulticast();
        boolean allowRD = constraintAnnotation.allowRD();
        boolean allowLoopback = constraintAnnotation.allowLoopback();

        for (String ipValue: value) {
            String errorMsg = ipAddressValidator.validateIPAddressField(ipValue, allowMulticast, allowRD, allowLoopback);
            if (errorMsg != null) {
                // allValid stays true until the first failure, so the default message is disabled
                // once; a list with two bad entries ends with two custom violations and no default
                // one, while blank entries pass.
                if (allValid) {
                    /* Suppress default constraint violation message when first error occurs */
                    context.disableDefaultConstraintViolation();
                }
                context.buildConstraintViolationWithTemplate(errorMsg).addConstraintViolation();
                allValid = false;
            }
        }
        return allValid;
    }
}
