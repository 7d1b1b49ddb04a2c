/*
 * Declares the validator contract for the NotMemberInterface constraint, applied to values of any
 * type.
 */
package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.NotMemberInterface;

import javax.validation.ConstraintValidator;

public interface NotMemberInterfaceValidator extends ConstraintValidator<NotMemberInterface, Object>{

}
