/*
 * Writes a fixed string, taken from the first string argument, into the result field as an
 * assignable value. In the long-valued path the newest value always replaces the old one, so the
 * last item wins.
 */
package com.cisco.smx.eventing.event.fields.operators;

import com.cisco.smx.eventing.event.fields.AssignableField;
import com.cisco.smx.eventing.event.fields.AssignableValue;
import com.cisco.smx.eventing.event.fields.QueryField;

import java.util.List;

public class AssignOperator extends FieldOperator {

	@Override
	public String getName() {
		return "assign";
	}

	@Override
	public void operate(QueryField result,
	        List<QueryField> fieldArgs, List<String> args) {
		
		AssignableField aField = (AssignableField)result;
		// With no string arguments the result field is left as it was.
		if( args == null ) {
			/* TODO: should that be an exception for a primitive field assignment statement? */
			return;
		}
		
	    // Only the first string argument is used; any further entries are ignored.
	    AssignableValue value = new AssignableValue(args.get(0));
		aField.assignValue(value);

	}

	@Override
	public long operate(long oldValue, long newValue, long itemCount) {
		return newValue;
	}

	@Override
	public QueryField.Type resultFieldType() {
	    return QueryField.Type.EVENT_CATALOG_FIELD;
	}

}
