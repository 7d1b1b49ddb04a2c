/*
 * Supplies the long version of EvFieldIndexer shared by LongIndexer and ShiftableNumericIndexer.
 * It creates a stored LongField per key and turns exact matches into one-value ranges. Each
 * subclass fills in the abstract value and range hooks.
 */
package com.cisco.smx.eventing.event.fields.indexers;

import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvFieldIndexer;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongField;
import org.apache.lucene.search.Query;

public abstract class LongBasedIndexer implements EvFieldIndexer {

    /**
     * Both subclasses read this when they build range queries. Because it is static and not final,
     * a change here alters every long-based indexer at once.
     */
    protected static int PRECISION_STEP = Integer.MAX_VALUE;

    @Override
    public abstract ConstraintType getConstraintType();

    @Override
    public Field getIndexField(String key, Field.Store storeType, Field.Index indexType) {
        boolean index = true;
        switch (indexType) {
        case NO:
            index = false;
        }
        return new LongField(key, 0L, storeType);
    }

    @Override
    public abstract void setIndexFieldValue(EvFieldDef.EvFieldType type, Object value, Field indexField);

    @Override
    public abstract Query constructRangeQuery(String key, EvFieldDef.EvFieldType eventFieldType, Object startValue, Object endValue,
                                              boolean startInclusive, boolean endInclusive);

    @Override
    public Query constructSingleTermQuery(String key, EvFieldDef.EvFieldType eventFieldType, Object value) {
        // Routing through constructRangeQuery means a subclass's conversion applies here too, so
        // the shiftable indexer masks the single value before matching it.
        return constructRangeQuery(key, eventFieldType, value, value, true, true);
    }
}
