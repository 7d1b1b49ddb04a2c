/*
 * Indexes UUIDs as hex text of their bytes, and accepts either a UUID string or a raw byte array.
 */
package com.cisco.smx.eventing.event.fields.indexers;

import com.cisco.smx.common.util.Util;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.UUIDEvField;

public class UUIDIndexer extends StringBasedIndexer {

    @Override
    public ConstraintType getConstraintType() {
        return ConstraintType.UUID;
    }
    
    @Override
    protected String getIndexString(Object fieldValue, EvFieldDef.EvFieldType type) {
        byte[] byteValue = null;
        // Strings are first parsed to bytes, so a string query value and a stored byte array reach
        // the same hex conversion. Any other value must be a byte array, or a ClassCastException
        // follows.
        if (fieldValue instanceof String) {
            byteValue = UUIDEvField.getBytesFromUUIDString((String)fieldValue);
        } else {
            byteValue = (byte[])fieldValue;
        }
        return Util.convertToHexStringFromBytes(byteValue);
    }

}
