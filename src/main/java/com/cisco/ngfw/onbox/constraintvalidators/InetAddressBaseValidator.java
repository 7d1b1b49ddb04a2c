/*
 * Validates an InetAddressBase by taking its address string and handing it to the string check
 * inherited from IPValidator. That check is configured by the IP annotation's multicast, RD and
 * loopback flags, which initialize must store before isValid reads them. Any returned error
 * message replaces the default violation and is attached to the ipAddress property.
 */
package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.IP;
import com.cisco.ngfw.onbox.models.IPv6Address;
import com.cisco.ngfw.onbox.models.InetAddressBase;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

public class InetAddressBaseValidator extends IPValidator implements ConstraintValidator<IP, InetAddressBase> {

    private IP constraintAnnotation;

    @Override
    public boolean isValid(final InetAddressBase value, final ConstraintValidatorContext context) {
        return validateIPAddressField(value, context);
    }

    public boolean validateIPAddressField(final InetAddressBase ipAddress, final ConstraintValidatorContext constraintContext) {

        boolean allowMulticast = constraintAnnotation.allowMulticast();
        boolean allowRD = constraintAnnotation.allowRD();
        boolean allowLoopback = constraintAnnotation.allowLoopback();
        String errorMsg = null;

        if (ipAddress != null) {
            String address = ipAddress.getIpAddress();
            // For an IPv6Address, the text from the first slash on is cut off, so "2001:db8::1/64"
            // is checked as "2001:db8::1"; other values are passed whole.
            if (ipAddress instanceof IPv6Address && ipAddress.getIpAddress() != null
                    && ipAddress.getIpAddress().contains("/")) {
                address = address.substring(0, address.indexOf('/'));
            }

            // A null object, or an address that is null, empty or only whitespace, is accepted
            // without any check.
            if (StringUtils.isNotBlank(address)) {
                errorMsg = validateIPAddressField(address, allowMulticast, allowRD, allowLoopback);

                // A null result counts as a pass; any other string becomes the violation template.
                if (errorMsg != null) {
                    constraintContext.disableDefaultConstraintViolation();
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
