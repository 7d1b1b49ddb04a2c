/*
 * Declares a Bean Validation constraint for secret fields or getters, checked by
 * SecretLengthValidator from the backend validators package. That validator reads the length
 * bounds and the space rule from each use.
 */
package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.backend.validators.constraintvalidators.SecretLengthValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated secret must be {@code minLength} to {@code maxLength} characters long, and without spaces unless {@code allowSpaces}.
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {SecretLengthValidator.class})
public @interface SecretLength {

    String message() default "VAL.invalidSecret";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    int minLength() default 1;

    // No default, so every use must give an upper bound, while minLength falls back to 1 and
    // allowSpaces to true.
    int maxLength();

    boolean allowSpaces() default true;
}
