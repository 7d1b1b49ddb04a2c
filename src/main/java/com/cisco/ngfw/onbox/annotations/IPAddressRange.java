/*
 * Bean Validation constraint on fields or getters whose range checks run in
 * IPAddressRangeValidator.
 */
package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.constraintvalidators.IPAddressRangeValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated string must be an IP address range "first-last".
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {IPAddressRangeValidator.class})
public @interface IPAddressRange {

    // Key reported on a violation, rather than literal text.
    String message() default "VAL.invalidIPAddressRange";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Defaults to false; how null is treated under either setting is decided in
    // IPAddressRangeValidator.
    boolean allowNull() default false;
}
