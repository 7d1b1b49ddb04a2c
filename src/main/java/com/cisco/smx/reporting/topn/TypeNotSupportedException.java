/*
 * Checked exception, so code that builds reports must handle or declare an unsupported field type.
 */
package com.cisco.smx.reporting.topn;

/**
 * A report field of an event field type that the report engine cannot handle.
 */
public class TypeNotSupportedException extends Exception {

    private static final long serialVersionUID = 1L;

    public TypeNotSupportedException(String message) {
        super(message);
    }
}
