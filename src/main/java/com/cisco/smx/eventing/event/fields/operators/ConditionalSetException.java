/*
 * Unchecked exception thrown by ConditionalSetOperator when its field arguments are missing or too
 * few.
 */
package com.cisco.smx.eventing.event.fields.operators;

public class ConditionalSetException extends RuntimeException {
    public ConditionalSetException() {}
    public ConditionalSetException(String msg) {
        super(msg);
    }
    public ConditionalSetException(String msg, Exception e) {
        super(msg, e);
    }
}
