/*
 * Declares the validator contract for the NotUsedInDHCPRelayInterface constraint, applied to
 * values of any type.
 */
package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.NotUsedInDHCPRelayInterface;

import javax.validation.ConstraintValidator;

public interface NotUsedInDHCPRelayInterfaceValidator extends ConstraintValidator<NotUsedInDHCPRelayInterface, Object> {

}
