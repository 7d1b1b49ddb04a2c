/*
 * Declares a Bean Validation constraint for fields and methods that is kept at runtime so the
 * framework can read it, and checked by three validator classes; the framework picks among them by
 * the annotated element's type.
 */
package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.constraintvalidators.IPAddressListValidator;
import com.cisco.ngfw.onbox.constraintvalidators.IPAddressValidator;
import com.cisco.ngfw.onbox.constraintvalidators.InetAddressBaseValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {IPAddressListValidator.class, IPAddressValidator.class, InetAddressBaseValidator.class})
public @interface IP {

	String message() default "VAL.invalidIpAddress";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	// All three allow flags default to true, so a bare @IP sets none of them to false.
	boolean allowMulticast() default true;

	boolean allowRD() default true;

	boolean allowLoopback() default true;

}
