/*
 * Declares a Bean Validation constraint for interface fields or getters, checked by
 * NotECMPZoneInterfaceValidator. It has no attributes beyond message, groups and payload, so every
 * use applies the same check.
 */
package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.constraintvalidators.NotECMPZoneInterfaceValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated interface must not be a member of an ECMP zone.
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {NotECMPZoneInterfaceValidator.class})
public @interface NotECMPZoneInterface {

    String message() default "VAL.ecmpZoneInterface";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
