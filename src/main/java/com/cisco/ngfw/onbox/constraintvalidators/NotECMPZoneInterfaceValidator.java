/*
 * Validator contract for the NotECMPZoneInterface constraint, applied to values of any type.
 */
package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.NotECMPZoneInterface;

import javax.validation.ConstraintValidator;

public interface NotECMPZoneInterfaceValidator extends ConstraintValidator<NotECMPZoneInterface, Object> {
}
