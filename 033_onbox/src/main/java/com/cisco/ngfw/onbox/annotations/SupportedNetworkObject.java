package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.backend.validators.constraintvalidators.SupportedNetworkObjectValidator;
import com.cisco.ngfw.onbox.models.NetworkObjectType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Checks if an object (NetworkObject or NetworkObjectGroup) specified as the value is of the given type.
 */
@Target({ ElementType.FIELD, ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = SupportedNetworkObjectValidator.class)
public @interface SupportedNetworkObject {

    /**
     * The default error message.
     */
    String message() default "VAL.invalidNetworkSubtypeForPolicy";

    /**
     * The groups the constraint belongs to.
     * @return The groups the constraint belongs to.
     */
    Class<?>[] groups() default {};

    /**
     * The payload associated to the constraint.
     * @return The payload for the constraint.
     */
    Class<? extends Payload>[] payload() default {};

    /**
     * The network object types that are accepted.
     * @return The allowed network object types.
     */
    NetworkObjectType[] allowedTypes() default { NetworkObjectType.HOST, NetworkObjectType.NETWORK };
}
