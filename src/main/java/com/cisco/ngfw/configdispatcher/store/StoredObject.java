/*
 * Default validation rejects every object by returning false unless a subclass overrides it.
 */
package com.cisco.ngfw.configdispatcher.store;

public abstract class StoredObject implements ValidatorInterface {
	@Override
	public boolean validate() throws ValidatorException {
		return false;
	}
}
