/*
 * Registers one instance of each operator class, keyed by its upper-cased name, so lookup by name
 * ignores case. Creating the static _factory runs the constructor when the class is initialized,
 * which fills the shared map before any getOperator call returns.
 */
package com.cisco.smx.eventing.event.fields.operators;

import java.util.HashMap;

public class FieldOperatorFactory {

    protected static HashMap<String, FieldOperator> _operatorMap = new HashMap<String, FieldOperator>();
    /**
     * Must stay after _operatorMap, because static fields are initialized in order and the
     * constructor writes into that map.
     */
    static FieldOperatorFactory _factory = new FieldOperatorFactory();

    FieldOperatorFactory() {

        FieldOperator op = null;
        @SuppressWarnings("unchecked")
        Class<? extends FieldOperator> operators[] = new Class[] {
            SumOperator.class,
            CountOperator.class,
            AssignOperator.class,
            TranslateOperator.class,
            ConcatenateOperator.class,
            ConditionalSetOperator.class,
            FirstMatchStringOperator.class,
            MinOperator.class,
            MaxOperator.class,
            AvgOperator.class,
            KeyOperator.class
        };

        for (Class<? extends FieldOperator> c : operators) {
            try {
                // Needs an accessible no-argument constructor. Failures are rethrown unchecked,
                // which aborts class initialization.
                op = c.newInstance();
                // If two names match after upper-casing, the class listed later replaces the
                // earlier entry.
                _operatorMap.put(op.getName().toUpperCase(), op);
            }
            catch (InstantiationException e) {
                throw new RuntimeException(e);
            }
            catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static FieldOperator getOperator (String operatorName) {
        // Unknown names return null.
        return _operatorMap.get(operatorName.toUpperCase());
    }


}
