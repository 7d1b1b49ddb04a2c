/*
 * Bean Validation constraint on fields or getters, checked by AllowedTypesValidator. types lists
 * the accepted classes, and enforceValidation decides whether the check is applied at all.
 */
package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.constraintvalidators.AllowedTypesValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated reference (or each element of the annotated collection) must be of one of the {@code types}.
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {AllowedTypesValidator.class})
public @interface AllowedTypes {

    // Key reported on a violation, rather than literal message text.
    String message() default "VAL.incompatibleTypes";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Has no default, so every use of the annotation must give the types array.
    Class<?>[] types();

    /**
     * With false, the validator lets every value pass and {@code types} only names the dependencies.
     */
    boolean enforceValidation() default false;
}
