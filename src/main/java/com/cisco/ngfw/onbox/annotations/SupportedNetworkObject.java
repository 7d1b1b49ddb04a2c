/*
 * Declares a runtime Bean Validation constraint for fields, types and methods, whose single
 * validator receives this annotation and so its allowedTypes list to check an object's type
 * against.
 */
package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.constraintvalidators.SupportedNetworkObjectValidator;
import com.cisco.ngfw.onbox.models.NetworkObjectType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated element must be a {@link com.cisco.ngfw.onbox.models.NetworkObject} and of the types specified
 * in the {@code allowedTypes} property
 */
@Target({ElementType.FIELD, ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = SupportedNetworkObjectValidator.class)
public @interface SupportedNetworkObject {

	String message() default "VAL.invalidNetworkSubtypeForPolicy";

	Class<?>[] groups() default {};

	// With no allowedTypes given, only HOST and NETWORK are listed; supplying a value replaces
	// this default rather than adding to it.
	NetworkObjectType[] allowedTypes() default {NetworkObjectType.HOST, NetworkObjectType.NETWORK};

	Class<? extends Payload>[] payload() default {};
}
