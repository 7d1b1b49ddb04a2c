/*
 * Abstract base for diffs of a single field that keeps only the field's name. Subclasses add the
 * values that changed, and the inherited "id" is left out of JSON.
 */
package com.cisco.ngfw.onbox.models.diff;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(value = { "id" })
public abstract class BaseValueChangeDiff extends BaseDiff {

    private String fieldName;

    public BaseValueChangeDiff(String fieldName) {
        this.fieldName = fieldName;
    }

    public BaseValueChangeDiff() {

    }

    public String getFieldName() {
        return fieldName;
    }

}
