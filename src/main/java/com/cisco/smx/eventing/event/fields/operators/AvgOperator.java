/*
 * Averages numeric fields in two ways. operate over fields sets the result to the whole-number
 * mean of its arguments. The long-valued path keeps a running sum, which getFinalValue then
 * divides by the item count.
 */
package com.cisco.smx.eventing.event.fields.operators;

import com.cisco.smx.eventing.event.fields.NumericField;
import com.cisco.smx.eventing.event.fields.QueryField;

import java.util.List;

public class AvgOperator extends FieldOperator {

    @Override
    public String getName() {
        return "avg";
    }

    @Override
    public void operate(QueryField result,
                        List<QueryField> fieldArgs, List<String> values) {

        if (fieldArgs == null || fieldArgs.size() == 0) {
            throw new RuntimeException("Arguments fields passed is either null or empty");
        }

        long sum = 0;
        NumericField incField = (NumericField)result;
        
        for (QueryField field : fieldArgs) {
            sum += ((NumericField)field).getLongValue();
        }

        // Integer division truncates: values 3 and 4 sum to 7, and 7/2 gives 3.
        long avgVal = (sum/fieldArgs.size());
        
        incField.setValue(avgVal);
    }

    @Override
    public long operate(long oldValue, long newValue, long itemCount) {
        // The first item starts a fresh sum, so any earlier oldValue is dropped; items 5 then 7
        // give 5, then 12.
        if(itemCount == 1)
            oldValue = 0;
        return oldValue+newValue;
    }
    
    @Override
    public long getFinalValue(long summedValue, long itemCount) {
        // Zero items yield 0 instead of dividing by zero.
        if(itemCount == 0) return 0;
        return summedValue/itemCount;
    }

    @Override
    public QueryField.Type resultFieldType() {
        return QueryField.Type.AVG;
    }
}
