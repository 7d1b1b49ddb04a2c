package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.AllowedTypes;

import javax.validation.ConstraintValidator;

/**
 * Declaration of AllowedTypes validator interface
 */
public interface AllowedTypesValidator extends ConstraintValidator<AllowedTypes, Object> {
}
