/*
 * Bean Validation constraint on fields or getters whose mask checks run in IPNetmaskValidator;
 * unlike IPAddressRange, it has no allowNull switch.
 */
package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.constraintvalidators.IPNetmaskValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated string, when not blank, must be a subnet mask.
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {IPNetmaskValidator.class})
public @interface IPNetmask {

    String message() default "VAL.invalidNetmask";

    // groups and payload are the members that Bean Validation requires of every constraint
    // annotation.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
