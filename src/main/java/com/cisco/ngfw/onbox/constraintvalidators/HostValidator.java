/*
 * Checks a Host-constrained value: null passes, a String must satisfy HostUtils.isValidHostname,
 * and a collection passes only if every element is a String that does too; any other type fails.
 */
package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.Host;
import com.cisco.ngfw.onbox.utils.ipaddress.HostUtils;

import java.util.Collection;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostValidator implements ConstraintValidator<Host, Object> {
    private static Logger logger = LoggerFactory.getLogger(HostValidator.class);

    @Override
    public void initialize(Host constraintAnnotation) {
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        if (value == null) {
            return true;
        }

        if (value instanceof String) {
            return HostUtils.isValidHostname((String)value);
        }

        // The allMatch check makes the unchecked cast below hold; a collection holding any
        // non-String element falls through to false, while an empty collection passes.
        if (Collection.class.isInstance(value) && ((Collection<?>)value).stream().allMatch(String.class::isInstance)) {
            for (String hostname : ((Collection<String>)value)) {
                if (!HostUtils.isValidHostname(hostname)) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }
}
