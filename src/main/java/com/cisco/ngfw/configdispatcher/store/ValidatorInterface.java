/*
 * Lets a type report its own validity, either by returning false or by throwing.
 */
package com.cisco.ngfw.configdispatcher.store;

public interface ValidatorInterface {
	public boolean validate() throws ValidatorException;
}
