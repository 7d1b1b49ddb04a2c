/*
 * Assigns to the result field the display string of the first field argument whose display string
 * is non-empty. The string arguments are not used.
 */
package com.cisco.smx.eventing.event.fields.operators;

import com.cisco.smx.eventing.event.fields.AssignableField;
import com.cisco.smx.eventing.event.fields.AssignableValue;
import com.cisco.smx.eventing.event.fields.QueryField;

import java.util.List;

public class FirstMatchStringOperator extends FieldOperator {

	public static class FirstMatchStringException extends RuntimeException {
		public FirstMatchStringException(String msg) {
			super(msg);
		}

		public FirstMatchStringException(String msg,
				Exception e) {
			super(msg, e);
		}
	}

	@Override
	public String getName() {
		return "firstMatchString";
	}

	@Override
	public void operate(QueryField result,
			List<QueryField> fieldArgs, List<String> args) {

		/* result field will be updated with first field argument which is not blank 
		 * 
		 */
		AssignableField aField = (AssignableField) result;

		// Null or empty fieldArgs throws FirstMatchStringException. If every field's display
		// string is empty, the result is left unchanged.
		if (fieldArgs != null && fieldArgs.size() != 0) {
			/* field arguments should be Strings */
			for (QueryField field : fieldArgs) {
				// For display strings "", "eth0" and "eth1", the result becomes "eth0".
				if(!field.getDisplayString().isEmpty()) {
					AssignableValue value = new AssignableValue(
							field.getDisplayString());
					aField.assignValue(value);
					return;
				}
			}
		} else {
			throw new FirstMatchStringException(
					"FirstMatchStringOperator: Missing field arguments");

		}

	}

	@Override
	public QueryField.Type resultFieldType() {
		return QueryField.Type.EVENT_CATALOG_FIELD;
	}

	@Override
	public boolean requireAllFields(List<String> values) {
		// Returning false lets it run on a partial field set, since one non-empty value is enough.
		return false;
	}

}
