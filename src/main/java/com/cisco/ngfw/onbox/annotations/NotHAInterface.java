/*
 * Declares a Bean Validation constraint checked by NotHAInterfaceValidator. Unlike the other
 * interface constraints here, it may also sit on a class, where the validator receives the whole
 * object rather than one field.
 */
package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.constraintvalidators.NotHAInterfaceValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated interface must not be a failover or stateful failover link of the HA configuration.
 */
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {NotHAInterfaceValidator.class})
public @interface NotHAInterface {

    String message() default "VAL.haInterface";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
