package com.cisco.smx.eventing.event.fields.operators;

import com.cisco.smx.eventing.event.fields.QueryField;

import java.util.List;

/**
 * Field operator. Operator is a function to operate on the
 * field values.
 *
 */
public abstract class FieldOperator {

    /**
     * Get the name of the Operator.
     * @return name of the operator.
     */
    public abstract String getName();

    /**
     * Operate on the input and asssign result to result field.
     * Unless result is assigned to result field, result operator
     * will not work as expected.
     * @param result field that will be operated upon.
     * @param fieldArgs argument fields.
     * @param values argument values.
     */
    public abstract void operate(QueryField result, List<QueryField> fieldArgs, List<String> values);

    /**
     * Windowed accumulation step taking the running value, the new event value and the count of
     * items so far; operators without it throw.
     */
    public long operate(long currentVal, long eventVal, long eventCount) {
        throw new UnsupportedOperationException("The method is not supported for this operator");
    }
    
    /**
     * provides final summed value.
     * @return long
     */
    public long getFinalValue(long currentVal, long eventCount) {
        return currentVal;
    }

    public abstract QueryField.Type resultFieldType();
    
    /**
     * override it to false when the operator doesn't need 
     * all the fields on which it operates according to the
     * windowing criteria.
     */
    public boolean requireAllFields(List<String> values) {
        return true;
    }
    
    /**
     * Override to true when the meaning of fieldArgs depends on their position.
     */
    public boolean requireArgOrdering() {
        return false;
    }

    /**
     * Returns a reverse translator for the given set of field import expression arguments.
     * Returns null if this operator/value combo does not support reverse query translations.
     * Reverse translators are supported if the result of the (non-windowed) operator can be
     * derived from the fields in the event(s).
     */
    public ReverseFieldTranslator getReverseFieldTranslator(List<String> values) {
        return null;
    }
}
