/*
 * Computes a minimum in two ways. operate over fields sets the result to the smallest long value
 * among its arguments. The long-valued path folds one value at a time into a running minimum.
 */
package com.cisco.smx.eventing.event.fields.operators;

import com.cisco.smx.eventing.event.fields.NumericField;
import com.cisco.smx.eventing.event.fields.QueryField;

import java.util.List;

public class MinOperator extends FieldOperator {

    @Override
    public String getName() {
        return "min";
    }

    @Override
    public void operate(QueryField result,
                        List<QueryField> fieldArgs, List<String> values) {
        if (fieldArgs != null && fieldArgs.size() != 0) {

            // Seeding with the first argument rather than 0 keeps all-positive inputs correct: 5
            // and 8 give 5.
            long minVal = ((NumericField)fieldArgs.get(0)).getLongValue();
            NumericField incField = (NumericField)result;
            
            for (QueryField field : fieldArgs) {
                long tempVal = ((NumericField)field).getLongValue();
                if(tempVal < minVal) {
                    minVal  =  tempVal;
                }
            }
            
            incField.setValue(minVal);
            return ;
        }
        // Reached only when fieldArgs is null or empty.
        throw new RuntimeException("Arguments fields passed is either null or empty");
    }

    @Override
    public long operate(long oldValue, long newValue, long itemCount) {
        // At the first item the earlier value is discarded, so the first value becomes the
        // minimum; 4, then 2, then 7 gives 4, 2, 2.
        if(itemCount == 1) {
            oldValue = newValue;   
        }
        if(newValue < oldValue) {
            return newValue;
        } else {
            return oldValue;
        }
    }

    @Override
    public QueryField.Type resultFieldType() {
        return QueryField.Type.MIN;
    }

}
