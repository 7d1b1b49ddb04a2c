/*
 * Describes the changes within one field as a list of ValueUpdate items together with the field's
 * type name. JSON writes them in the order fieldName, fieldType, items. The only constructor needs
 * all three values, and unlike its siblings there is no no-arg constructor.
 */
package com.cisco.ngfw.onbox.models.diff;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonPropertyOrder({"fieldName", "fieldType", "items"})
@JsonIgnoreProperties(value = { "id" })
public class MapUpdate extends BaseValueChangeDiff {

    private List<ValueUpdate> items;
    private String fieldType;

    public MapUpdate(String fieldName, List<ValueUpdate> updateList, String fieldType) {
        super(fieldName);
        this.items = updateList;
        this.fieldType = fieldType;
    }

    public List<ValueUpdate> getItems() {
        return items;
    }

    public String getFieldType() {
        return fieldType;
    }

}
