/*
 * Declares a Bean Validation constraint for string fields or getters, checked by PortValidator.
 * The constraint takes no bounds of its own, so the accepted port range is fixed inside the
 * validator.
 */
package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.constraintvalidators.PortValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated string must be a port (1-65535) or a port range "low-high".
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {PortValidator.class})
public @interface Port {

    String message() default "VAL.invalidPort";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
