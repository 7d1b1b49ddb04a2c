package com.cisco.ngfw.onbox.constraintvalidators;

/**
 * Validation group for supertype constraints. It is validated before
 * SubtypeValidation, as ordered by OrderedValidation.
 * 
 * This interface is empty by design.
 */
public interface SupertypeValidation {
}
