/*
 * Checked exception carrying an error message and the name of the filter it concerns.
 */
package com.cisco.smx.ui.eventing.view;

public class InvalidChoiceException extends Exception {
	public String message = "";
	public String filterName = "";

	public InvalidChoiceException(String message, String filterName) {
		super(message);
		this.message= message;
		this.filterName = filterName;
	}

}
