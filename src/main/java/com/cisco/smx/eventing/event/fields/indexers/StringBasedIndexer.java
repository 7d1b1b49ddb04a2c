/*
 * Indexes field values as text. A subclass supplies getIndexString, and this class uses it both to
 * fill the stored field and to turn query values into the same text, so stored terms and query
 * terms match. Ranges become a TermRangeQuery and single values a TermQuery.
 */
package com.cisco.smx.eventing.event.fields.indexers;

import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvFieldIndexer;
import com.cisco.smx.eventing.event.fields.constraint.InvalidConstraintValueException;

import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.util.BytesRef;

public abstract class StringBasedIndexer implements EvFieldIndexer {

    @Override
    public abstract ConstraintType getConstraintType();

    @Override
    public Field getIndexField(String key, Field.Store storeType, Field.Index indexType) {
        // The Field starts with the text "Value" and takes the caller's store and index settings,
        // and setIndexFieldValue replaces the text for each event.
        Field field = new Field(key, "Value", storeType, indexType);
        return field;
    }

    @Override
    public void setIndexFieldValue(EvFieldDef.EvFieldType type, Object value, Field indexField) {
        indexField.setStringValue(getIndexString(value, type));
    }
    
    /**
     * Must give the same text for a value at index time and at query time. Returning null makes
     * both query builders throw InvalidConstraintValueException.
     */
    protected abstract String getIndexString(Object fieldValue, EvFieldDef.EvFieldType type);
    
    @Override
    public Query constructRangeQuery(String key, EvFieldDef.EvFieldType fieldType, Object startValue, Object endValue,
                                     boolean startInclusive, boolean endInclusive) {
        String start = getIndexString(startValue, fieldType);
        String end = getIndexString(endValue, fieldType);
        if (start != null && end != null) {
            // TermRangeQuery orders terms by their bytes, not by number, so the text "10" sorts
            // before "9".
            return new TermRangeQuery(key, new BytesRef(start), new BytesRef(end), startInclusive, endInclusive);
        } else {
            // The key must parse as hexadecimal for this exception to be built, so the key "1a" is
            // passed as 26. The message joins both bounds, giving "null-abc" when only the start
            // is null.
            throw new InvalidConstraintValueException(Long.parseLong(key, 16), start + "-" + end);
        }
    }

    @Override
    public Query constructSingleTermQuery(String key, EvFieldDef.EvFieldType fieldType, Object value) {
        String indexedValue = getIndexString(value, fieldType);
        if (indexedValue == null) {
            throw new InvalidConstraintValueException(Long.parseLong(key, 16), value);
        }
        // Matches the whole indexed text exactly, and the term is not analyzed.
        return new TermQuery(new Term(key, indexedValue));
    }
}
