/*
 * Records one field's change from an old string value to a new one, in fieldName, oldValue,
 * newValue JSON order. MapUpdate also uses it for each of its items.
 */
package com.cisco.ngfw.onbox.models.diff;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@JsonPropertyOrder({"fieldName", "oldValue", "newValue"})
public class ValueUpdate extends BaseValueChangeDiff {

    private String oldValue;
    private String newValue;

    public ValueUpdate(String fieldName, String oldValue, String newValue) {
        super(fieldName);
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public ValueUpdate() {
        
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    // Builds the text by reflection over all fields, inherited ones included, prefixed with the
    // simple class name, as in ValueUpdate[oldValue=a,newValue=b,...].
    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

}
