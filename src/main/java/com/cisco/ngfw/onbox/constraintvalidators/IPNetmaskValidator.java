package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.IPNetmask;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

/**
 * IP Netmask Validator
 */
public class IPNetmaskValidator implements ConstraintValidator<IPNetmask, String> {

    @Override
    public void initialize(IPNetmask constraintAnnotation) {
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        return validateIPNetMask(value);
    }

    /**
     * Blank netmasks are accepted; others must parse as a subnet mask.
     * @param netmask to be validated
     * @return true if the netmask is blank or valid
     */
    private boolean validateIPNetMask(String netmask) {
        // Blank or null netmasks are accepted; only non-blank text has to parse.
        boolean retval = true;
        try {
            if (StringUtils.isNotBlank(netmask)) {
                // The parsed result is discarded; only whether parsing throws matters.
                IPMask.parseSubnetMask(netmask);  // Validate it
            }
        }
        catch (ApplicationException ex) {
            /* Good enough, the field will be marked invalid */
            retval = false;
        }

        return retval;
    }
}
