/*
 * Unchecked constraint error whose message is never passed to the superclass, so only toString()
 * shows it.
 */
package com.cisco.smx.eventing.event.fields.constraint;

public class InvalidConstraintException extends RuntimeException {

	private String _msg;
	public InvalidConstraintException(String msg) {
		_msg = msg;
	}
	
	public String toString() {
		return "InvalidConstraint Exception: "+_msg;
	}
}
