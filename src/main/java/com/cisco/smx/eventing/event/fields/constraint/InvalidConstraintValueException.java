/*
 * Unchecked error carrying a field id and the rejected value, shown only by toString() as
 * "id:value", since no message reaches the superclass.
 */
package com.cisco.smx.eventing.event.fields.constraint;

public class InvalidConstraintValueException extends RuntimeException {

	long _fieldId;
	Object _value;
	public InvalidConstraintValueException(long fieldId, Object value) {
		_fieldId = fieldId;
		_value = value;
	}
	
	public String toString(){
		return "InvalidConstraintValueException "+_fieldId +":"+_value;
	}
}
