/*
 * Binds the SecretLength annotation to Secret values for constraint validation.
 */
package com.cisco.ngfw.onbox.backend.validators.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.SecretLength;
import com.cisco.ngfw.onbox.models.cli.Secret;

import javax.validation.ConstraintValidator;

public interface SecretLengthValidator extends ConstraintValidator<SecretLength, Secret> {}
