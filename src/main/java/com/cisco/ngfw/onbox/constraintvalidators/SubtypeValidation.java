package com.cisco.ngfw.onbox.constraintvalidators;

/**
 * Validation group for subtype constraints. It is validated after
 * SupertypeValidation, as ordered by OrderedValidation.
 * 
 * This interface is empty by design.
 *
 */
public interface SubtypeValidation {
}
