/*
 * Converts a field's text to a typed event field by switching on the catalog field type. Every
 * type except the default case is trimmed first, and any runtime failure of the conversion becomes
 * InvalidDataFormatException.
 */
package com.cisco.sensor.event.parse;

import com.cisco.smx.common.util.Util;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;

/**
 * Turns the text value of a named field (as the HPM events carry them) into the event field of
 * its catalog definition.
 */
public class EvFieldDecoder {

    private EvFieldDecoder() {
    }

    /**
     * @return the field, or null when the field has no catalog definition
     * @throws InvalidDataFormatException when the text is no value of the field's type
     */
    public static EvField getEvField(EvFieldDef fieldDef, EvFieldCatalog catalog, String value)
            throws InvalidDataFormatException {
        // A null value also yields null, so an absent value is skipped rather than failing.
        if (fieldDef == null || value == null) {
            return null;
        }
        try {
            switch (fieldDef.getType()) {
            case BOOLEAN:
                // Boolean.valueOf never fails: any text other than "true", in any letter case,
                // becomes false.
                return fieldDef.getType().getInstance(fieldDef.getId(), Boolean.valueOf(value.trim()));
            case FLOAT:
                return fieldDef.getType().getInstance(fieldDef.getId(), Double.valueOf(value.trim()));
            case UUID:
                // UUID text is hex and is passed on as its bytes.
                return fieldDef.getType().getInstance(fieldDef.getId(), Util.convertToBytesFromHexString(value.trim()));
            case BYTE:
            case INT:
            case LONG:
            case TIME:
                // These types get the trimmed text, e.g. " 42 " becomes "42".
                return fieldDef.getType().getInstance(fieldDef.getId(), value.trim());
            default:
                // Other types keep the text exactly as given, surrounding spaces included.
                return fieldDef.getType().getInstance(fieldDef.getId(), value);
            }
        } catch (RuntimeException e) {
            // Only the exception's toString is kept as the message; the original exception is not
            // attached as cause.
            throw new InvalidDataFormatException(e.toString());
        }
    }
}
