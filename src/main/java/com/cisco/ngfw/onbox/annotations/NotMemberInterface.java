/*
 * Declares a Bean Validation constraint on interface fields or getters, checked by
 * NotMemberInterfaceValidator. That validator receives dependingObjectName and vlan from each use.
 */
package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.constraintvalidators.NotMemberInterfaceValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated interface must not be a member of a bridge group, an EtherChannel or (with {@code vlan}) a VLAN.
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {NotMemberInterfaceValidator.class})
public @interface NotMemberInterface {

    String message() default "VAL.memberInterface";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * Name of the object that uses the interface, for the message "VAL.memberInterfaceCannotBeUpdated".
     */
    String dependingObjectName() default "";

    // Defaults to true, so a use must set it to false explicitly to change what the validator
    // checks.
    boolean vlan() default true;
}
