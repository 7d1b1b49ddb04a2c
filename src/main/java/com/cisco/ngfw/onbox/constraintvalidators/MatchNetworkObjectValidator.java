package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.Match;

import javax.validation.ConstraintValidator;

/**
 * Defines the validator for {@link Match} annotation.
 */
public interface MatchNetworkObjectValidator extends ConstraintValidator<Match, Object> {

}
