/*
 * Bean Validation check for the IPAddressRange constraint. initialize keeps the annotation so that
 * isValid can read allowNull. A non-null string is then passed to
 * IPAddressRangeAndPoolUtils.validateIPAddressRange, and each message template it returns becomes
 * its own violation. The value passes only when that list is empty.
 */
package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.IPAddressRange;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressRangeAndPoolUtils;

import java.util.List;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IPAddressRangeValidator implements ConstraintValidator<IPAddressRange, Object> {
    private static Logger logger = LoggerFactory.getLogger(IPAddressRangeValidator.class);
    /**
     * Set by initialize and read on every isValid call, so initialize must run first.
     */
    private IPAddressRange constraintAnnotation;

    @Override
    public void initialize(IPAddressRange constraintAnnotation) {
        //keep the annotation to read its settings during validation
        this.constraintAnnotation = constraintAnnotation;
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {

        final String val = (String) (value);
        final boolean allowNull = constraintAnnotation.allowNull();

        // A null with allowNull false is reported as a violation.
        if (allowNull && val == null) {
            return true;
        }
        // This line is reached only when allowNull is false, and no custom template is built, so
        // the annotation's default message is reported.
        if (val == null) {
            return false;
        }

        if (value instanceof String) {
            final List<String> constraintViolationTemplates = IPAddressRangeAndPoolUtils.validateIPAddressRange(val);
            for (String constraintViolationTemplate : constraintViolationTemplates) {
                // The default violation is dropped only when at least one template exists; with an
                // empty list, the loop is skipped and true is returned.
                context.disableDefaultConstraintViolation();
                context.buildConstraintViolationWithTemplate(constraintViolationTemplate).addConstraintViolation();
            }
            return constraintViolationTemplates.isEmpty();
        } else {
            logger.error("Unexpected value type: " + value.getClass().toString());
            throw new ApplicationException("GENERAL.unknownError", new String[] {});
        }
    }

}
