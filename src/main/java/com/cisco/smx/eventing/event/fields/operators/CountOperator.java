package com.cisco.smx.eventing.event.fields.operators;

import com.cisco.smx.eventing.event.fields.NumericField;
import com.cisco.smx.eventing.event.fields.QueryField;

import java.util.List;

/**
 * The count operator implementation. It operates
 * on the query field and add the count of the current
 * event to the field.
 *
 */
public class CountOperator extends FieldOperator {

    @Override
    public String getName() {
        return "count";
    }

    /**
     * Adds one per event; the arguments are ignored.
     */
    @Override
    public void operate(QueryField result,
                         List<QueryField> fieldArgs, List<String> args) {
        NumericField incField = (NumericField)result;
        incField.incrementValue(1);
    }

    @Override
    public QueryField.Type resultFieldType() {
        return QueryField.Type.COUNT;
    }

}
