/*
 * Bean Validation constraint on fields or getters that hands the host name check to HostValidator,
 * which holds all the rules.
 */
package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.constraintvalidators.HostValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated string (or each string of the annotated collection) must be a valid host name.
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {HostValidator.class})
public @interface Host {

    String message() default "VAL.invalidHostName";

    // groups and payload are the members that Bean Validation requires of every constraint
    // annotation.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
