/*
 * Declares a runtime-retained bean validation constraint for methods and fields; the provider
 * picks among the three listed validators by the checked value's type, and three flags narrow
 * which legal addresses pass.
 */
package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.constraintvalidators.IPAddressListValidator;
import com.cisco.ngfw.onbox.constraintvalidators.IPAddressValidator;
import com.cisco.ngfw.onbox.constraintvalidators.InetAddressTypeValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * This will validate String, List<String> and InetAddressType types
 */
@Target({ ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {IPAddressListValidator.class, IPAddressValidator.class, InetAddressTypeValidator.class})
public @interface IP {
    String message() default "VAL.invalidIpAddress";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Each flag defaults to true; setting one false makes the validators reject that address class
    // with its own message key.
    boolean allowMulticast() default true;
    boolean allowRD() default true;
    boolean allowLoopback() default true;
}
