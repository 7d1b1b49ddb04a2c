/*
 * Bean Validation check for the Host constraint: it accepts null, a single hostname string, or a
 * list in which every element must pass Utils.isValidHostname.
 */
package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.Host;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.List;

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
            return Utils.isValidHostname((String) value);
        } else {
            // Any value that is not a String is treated as a raw List of strings; an empty list
            // returns true because the loop never runs.
            for (Object obj : (List) value) {
                if (!Utils.isValidHostname((String) obj)) {
                    return false;
                }
            }
        }

        return true;
    }
}
