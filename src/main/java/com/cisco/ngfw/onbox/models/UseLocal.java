package com.cisco.ngfw.onbox.models;

/**
 * Values of the use-local setting of {@link AAASetting}.
 */
public enum UseLocal {
    BEFORE, AFTER, NOT_APPLICABLE
}
