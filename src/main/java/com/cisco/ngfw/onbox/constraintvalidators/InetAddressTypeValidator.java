package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.IP;
import com.cisco.ngfw.onbox.models.InetAddressType;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

/**
 * InetAddressType Validator
 */
public class InetAddressTypeValidator extends IPValidator implements ConstraintValidator<IP, InetAddressType> {

    /**
     * Set by initialize before any validation call.
     */
    private IP constraintAnnotation;

    @Override
    public boolean isValid(InetAddressType value, ConstraintValidatorContext context) {
        return validateIPAddressField(value, context);
    }

    /**
     * set error message in ConstraintValidatorContext when the address is invalid
     * @param ipAddress to be validated
     * @param constraintContext context receiving the constraint violation
     * @return true if the address is null, blank or valid, false otherwise
     */
    public boolean validateIPAddressField(InetAddressType ipAddress, ConstraintValidatorContext constraintContext) {
        boolean allowMulticast = constraintAnnotation.allowMulticast();
        boolean allowRD = constraintAnnotation.allowRD();
        boolean allowLoopback = constraintAnnotation.allowLoopback();

        String errorMsg = null;
        if (ipAddress != null) {
            // Only the ipAddress part of the value is checked.
            String address = ipAddress.getIpAddress();
            /* Pick IP address from the string when subnet provided for IPV6 address */
            if (address != null && address.contains(":") && ipAddress.getIpAddress() != null && ipAddress.getIpAddress().contains("/")) {
                address = address.substring(0, address.indexOf('/'));
            }
            // A blank or null address passes, just as a null InetAddressType does.
            if (StringUtils.isNotBlank(address)) {
                errorMsg = validateIPAddressField(address, allowMulticast, allowRD, allowLoopback);
                if (errorMsg != null) {
                    constraintContext.disableDefaultConstraintViolation();
                    // The violation is attached to the ipAddress property so it points at the
                    // nested field instead of the whole object.
                    constraintContext.buildConstraintViolationWithTemplate(errorMsg).addPropertyNode("ipAddress").addConstraintViolation();
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void initialize(IP constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
    }
}
