/*
 * Sets the result field to the total of its argument fields' long values. The long-valued path
 * adds each new value to the running total.
 */
package com.cisco.smx.eventing.event.fields.operators;

import com.cisco.smx.eventing.event.fields.NumericField;
import com.cisco.smx.eventing.event.fields.QueryField;

import java.util.List;

/**
 * The sum operator implementation. It sums all the values from the input
 * argument field list.
 * 
 */
public class SumOperator extends FieldOperator {

    @Override
    public String getName() {
        return "sum";
    }

    @Override
    public void operate(QueryField result,
                        List<QueryField> fieldArgs, List<String> args) {
        // An empty fieldArgs list sets the result to 0.
        long sum  = 0;
        NumericField incField = (NumericField)result;
        for (QueryField field : fieldArgs) {
            sum += ((NumericField)field).getLongValue();
        }
        incField.setValue(sum);
    }

    @Override
    public long operate(long oldValue, long newValue, long itemCount) {
        // Unlike AvgOperator, itemCount is ignored, so the caller's starting value carries into
        // the total.
        return oldValue+newValue;
    }

    @Override
    public QueryField.Type resultFieldType() {
        return QueryField.Type.SUM;
    }

    @Override
    public boolean requireAllFields(List<String> values) {
        // Returning false lets a sum be computed over whichever fields are present.
        return false;
    }
}
