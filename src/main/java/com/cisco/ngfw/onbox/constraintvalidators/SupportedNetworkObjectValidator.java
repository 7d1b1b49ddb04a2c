package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.SupportedNetworkObject;

import javax.validation.ConstraintValidator;

/**
 * Defines the validator for {@link SupportedNetworkObject} annotation.
 */
public interface SupportedNetworkObjectValidator extends ConstraintValidator<SupportedNetworkObject, Object> {

}
