/*
 * Declares a Bean Validation constraint checked by NotUsedInDHCPRelayInterfaceValidator for fields
 * or getters that hold interfaces. Only message, groups, payload and dependingObjectName can vary
 * between uses.
 */
package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.constraintvalidators.NotUsedInDHCPRelayInterfaceValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated interfaces must not be used by the DHCP relay.
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {NotUsedInDHCPRelayInterfaceValidator.class})
public @interface NotUsedInDHCPRelayInterface {

    String message() default "VAL.dhcpRelayMemberInterface";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Optional, so uses may omit it; the validator receives whatever name a use supplies.
    String dependingObjectName() default "";
}
