/*
 * Checked exception carrying only a message; thrown when posted request data is empty or
 * unparsable.
 */
package com.cisco.smx.ui.report;

public class InvalidRequestDataException extends Exception {

	private static final long serialVersionUID = -2186429249722905822L;

	public InvalidRequestDataException(String message) {
		super(message);
	}

}
