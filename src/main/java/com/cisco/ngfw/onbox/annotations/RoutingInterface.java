/*
 * Declares a Bean Validation constraint on interface fields or getters, checked by
 * RoutingInterfaceValidator, which can read the state attribute from each use.
 */
package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.constraintvalidators.RoutingInterfaceValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated interface must be able to carry a routing protocol: present, no VLAN interface, no bridge group member, not passive.
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {RoutingInterfaceValidator.class})
public @interface RoutingInterface {

    String message() default "VAL.invalidRoutingInterface";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    State state() default State.EITHER;

    // EITHER is the only constant, so state holds EITHER in every use.
    enum State {
        EITHER
    }
}
