/*
 * Records a field that gained a value, as the field's name and the new value in string form. The
 * no-arg constructor leaves both null.
 */
package com.cisco.ngfw.onbox.models.diff;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({ "fieldName", "newValue" })
public class ValueAdd extends BaseValueChangeDiff {
    private String newValue;

    public ValueAdd(String fieldName, String newValue) {
        super(fieldName);
        this.newValue = newValue;
    }

    public ValueAdd() {
        
    }

    public String getNewValue() {
        return newValue;
    }

}
