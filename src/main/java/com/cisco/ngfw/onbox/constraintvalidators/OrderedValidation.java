package com.cisco.ngfw.onbox.constraintvalidators;

import javax.validation.GroupSequence;
import javax.validation.groups.Default;

/**
 * Defines the order for supertype and subtype validation
 * 
 */
@GroupSequence({ SupertypeValidation.class, SubtypeValidation.class, Default.class })
public interface OrderedValidation {
}
