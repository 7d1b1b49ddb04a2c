/*
 * Declares a Bean Validation constraint for network object fields or getters. It is checked at
 * runtime by MatchNetworkObjectValidator, which reads protocol and allowTypes from each use.
 */
package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.constraintvalidators.MatchNetworkObjectValidator;
import com.cisco.ngfw.onbox.models.NetworkObjectType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated network object must be of the IP protocol {@code protocol} and of one of the {@code allowTypes}.
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {MatchNetworkObjectValidator.class})
public @interface Match {

    String message() default "VAL.invalidNetworkObjectType";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // No default, so every use must name IPV4 or IPV6.
    IPProtocol protocol();

    // A use that gives no list gets HOST and NETWORK.
    NetworkObjectType[] allowTypes() default {NetworkObjectType.HOST, NetworkObjectType.NETWORK};

    enum IPProtocol {
        IPV4,
        IPV6
    }
}
