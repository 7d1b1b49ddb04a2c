/*
 * Checked exception carrying only a message; callers must declare or catch it.
 */
package com.cisco.smx.eventing.event.fields.translators;

public class ReverseTransalationNotSupportedException extends Exception {

	public ReverseTransalationNotSupportedException (String message){
		super(message);
	}
}
