/*
 * Interface that binds the Match annotation to a validator accepting any object.
 */
package com.cisco.ngfw.onbox.backend.validators.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.Match;

import javax.validation.ConstraintValidator;

public interface MatchNetworkObjectValidator
        extends ConstraintValidator<Match, Object> {

}
