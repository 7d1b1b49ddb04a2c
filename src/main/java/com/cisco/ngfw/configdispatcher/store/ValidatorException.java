/*
 * Checked exception that carries a message when stored data fails validation.
 */
package com.cisco.ngfw.configdispatcher.store;

public class ValidatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ValidatorException(String s) {
		super(s);
	}
}
