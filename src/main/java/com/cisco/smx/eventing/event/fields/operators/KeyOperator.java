package com.cisco.smx.eventing.event.fields.operators;

import com.cisco.smx.eventing.event.fields.QueryField;

import java.util.List;

/**
 * Key: A imported field marked with the key operator will be used as the key
 * field.
 */
public class KeyOperator extends FieldOperator {

    @Override
    public String getName() {
        return "key";
    }

    /**
     * Does nothing; the key role is expressed only through resultFieldType.
     */
    @Override
    public void operate(QueryField result, List<QueryField> fieldArgs,
            List<String> values) {

    }

    @Override
    public QueryField.Type resultFieldType() {
        return QueryField.Type.KEY;
    }

}
