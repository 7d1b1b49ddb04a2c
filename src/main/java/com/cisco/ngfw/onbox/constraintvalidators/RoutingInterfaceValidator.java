/*
 * Declares the validator contract for the RoutingInterface constraint, applied to values of any
 * type.
 */
package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.RoutingInterface;

import javax.validation.ConstraintValidator;

public interface RoutingInterfaceValidator extends ConstraintValidator<RoutingInterface, Object> {

}
