/*
 * Indexes any value by its toString text, which gives plain string matching and lexical ranges.
 */
package com.cisco.smx.eventing.event.fields.indexers;

import com.cisco.smx.eventing.event.catalog.EvFieldDef;

public class ToStringIndexer extends StringBasedIndexer {

    @Override
    protected String getIndexString(Object fieldValue, EvFieldDef.EvFieldType type) {
        // A null value throws NullPointerException here, before the base class's null check runs.
        return fieldValue.toString();
    }

    @Override
    public ConstraintType getConstraintType() {
        return ConstraintType.STRING;
    }

}
