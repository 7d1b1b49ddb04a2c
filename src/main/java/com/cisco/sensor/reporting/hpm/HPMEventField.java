/*
 * Base for single integer metrics. Subclasses supply a field name and a value, and getEventField
 * pairs them through the event field catalog. Any exception from fetching or building the field is
 * logged and turned into a null result, so callers must allow for null.
 */
package com.cisco.sensor.reporting.hpm;

import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HPMEventField {

    private final String clazz = HPMEventField.class.getName();
    private static Logger logger = LoggerFactory.getLogger(HPMEventField.class);

    public EvField getEventField() {
        EvField eventField;
        try {
            Integer value = fetchFieldValue();
            eventField = createEventField(getFieldName(), value);
            return eventField;
        } catch (Exception e) {
            logger.error(clazz, "Exception thrown while trying to fetch the event field value", e);
            return null;
        }
    }

    public abstract String getFieldName();

    protected abstract Integer fetchFieldValue();

    /**
     * Looks up the field definition by name in EvFieldCatalog and has it wrap the value in an
     * EvField instance.
     */
    protected EvField createEventField(String fieldName, Object value) {
        final EvFieldDef fieldDef = EvFieldCatalog.getEvFieldDefinitionByName(fieldName);
        return fieldDef.getInstance(value);
    }

}
