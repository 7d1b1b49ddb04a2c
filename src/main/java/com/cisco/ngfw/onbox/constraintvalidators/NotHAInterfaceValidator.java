/*
 * Declares the validator contract for the NotHAInterface constraint, for values of any type.
 */
package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.NotHAInterface;

import javax.validation.ConstraintValidator;

public interface NotHAInterfaceValidator extends ConstraintValidator<NotHAInterface, Object> {

}
