/*
 * Interface that binds the SupportedNetworkObject annotation to a validator accepting any object,
 * implemented by SupportedNetworkObjectValidatorImpl.
 */
package com.cisco.ngfw.onbox.backend.validators.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.SupportedNetworkObject;

import javax.validation.ConstraintValidator;

public interface SupportedNetworkObjectValidator
        extends ConstraintValidator<SupportedNetworkObject, Object> {

}
