/*
 * Chooses between two groups of field arguments using a boolean first argument, then assigns the
 * display string of the first non-null field in the chosen group. The first string argument sets
 * the size of the true group, default 1. All fields after that group form the false group.
 * requireArgOrdering returns true because the grouping depends on argument positions.
 */
package com.cisco.smx.eventing.event.fields.operators;

import com.cisco.smx.eventing.event.fields.AssignableField;
import com.cisco.smx.eventing.event.fields.AssignableValue;
import com.cisco.smx.eventing.event.fields.BooleanEvField;
import com.cisco.smx.eventing.event.fields.QueryField;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConditionalSetOperator extends FieldOperator {

    private static Logger logger = LoggerFactory.getLogger(ConditionalSetOperator.class);
	@Override
	public String getName() {
		return "conditionalSet";
	}

	@Override
	public void operate(QueryField result,
	        List<QueryField> fieldArgs, List<String> args) {
		
	    // At least the condition plus one field for each branch is required.
	    if ( fieldArgs.size() < 3 || fieldArgs.get(0) == null) {
	        logger.trace("ConditionalSetOperator: Missing argument for field: " + result.toString());
	        throw new ConditionalSetException();
	    }
	    
	    int totalPossibleFields = 1;
	    
	    
	    if(args != null) {
	        // With args ["2"] and fieldArgs [cond, a, b, c], true picks a, or b if a is null;
	        // false picks c.
	        totalPossibleFields = Integer.parseInt(args.get(0));
	    } 
	    
	    // The condition argument must be a BooleanEvField.
	    boolean condFieldValue = ((BooleanEvField)fieldArgs.get(0)).getBooleanValue();
		
	    AssignableField resultField = (AssignableField)result;
	    
	    QueryField valueField = null;
	    
	    if(condFieldValue) {
	        for(int i = 1 ; i <= totalPossibleFields ; i++) {
	            valueField = fieldArgs.get(i);
	            if(valueField != null)
	                break;
	        }
	    } else {
	        for(int i = totalPossibleFields+1; i < fieldArgs.size() ; i++) {
                valueField = fieldArgs.get(i);
                if(valueField != null)
                    break;
            }
	    }
	    
	    // If every field in the chosen group is null, the result field is left unchanged.
	    if(valueField != null) {
            AssignableValue value = new AssignableValue(valueField.getDisplayString());
            resultField.assignValue(value);
	    }
	    
	}

	@Override
	public QueryField.Type resultFieldType() {
	    return QueryField.Type.EVENT_CATALOG_FIELD;
	}

	@Override
	public boolean requireAllFields(List<String> values) {
	    return false;
	}
	
	@Override
    public boolean requireArgOrdering() {
        return true;
    }

}
