/*
 * Read-only view of one cataloged event type: its log level, numeric ID, name, field types and
 * description, plus hooks that fill virtual fields of a query record.
 */
package com.cisco.smx.eventing.event.typecatalog;

import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.fields.EvField;

import org.slf4j.event.Level;

public interface EventType {
    Level getLevel();

    long getID();

    String getName();

    Iterable<? extends EventFieldType> getFieldTypes();

    boolean isVirtualField(int fieldId);

    EvField populateVirtualField(QueryRecord record, int virtualFieldId);

    void populateVirtualFields(QueryRecord record);

    String getDescription();
}
