/*
 * Contract for mapping event field values onto Lucene, keyed by a constraint type that groups how
 * values are encoded. getIndexField creates a Field, setIndexFieldValue writes a value of a given
 * catalog field type into an existing one, and the query builders match either one term or a range
 * whose ends are each inclusive or exclusive.
 */
package com.cisco.smx.eventing.event.fields;

import com.cisco.smx.eventing.event.catalog.EvFieldDef;

import org.apache.lucene.document.Field;
import org.apache.lucene.search.Query;

public interface EvFieldIndexer
{
    public enum ConstraintType
    {
        STRING,
        IP_ADDRESS,
        SHIFTABLE_LONG,
        UUID,
        BYTE,
        INT,
        LONG,
        FLOAT
    }

    public ConstraintType getConstraintType();

    public Field getIndexField(String name, Field.Store store, Field.Index index);

    public void setIndexFieldValue(EvFieldDef.EvFieldType type, Object value, Field field);

    public Query constructRangeQuery(String name, EvFieldDef.EvFieldType type, Object from, Object to, boolean fromInclusive, boolean toInclusive);

    public Query constructSingleTermQuery(String name, EvFieldDef.EvFieldType type, Object value);    
}
