/*
 * Rejects a null object with ValidatorException; otherwise it returns whatever the object's own
 * validate() reports.
 */
package com.cisco.ngfw.configdispatcher.store;

public class Validator {
	public boolean validate(ValidatorInterface validatorInterface)
			throws ValidatorException {
		if (validatorInterface == null)
			throw new ValidatorException("Validated object is null");

		return validatorInterface.validate();
	}
}
