/*
 * Records a field that lost its value, as the field's name and the old value in string form. The
 * no-arg constructor leaves both null.
 */
package com.cisco.ngfw.onbox.models.diff;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({ "fieldName", "oldValue" })
public class ValueDelete extends BaseValueChangeDiff {
    private String oldValue;

    public ValueDelete(String fieldName, String oldValue) {
        super(fieldName);
        this.oldValue = oldValue;
    }

    public ValueDelete() {
        
    }

    public String getOldValue() {
        return oldValue;
    }
}
