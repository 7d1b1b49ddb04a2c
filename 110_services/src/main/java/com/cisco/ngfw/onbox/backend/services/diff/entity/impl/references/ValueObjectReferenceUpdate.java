/*
 * Mutable holder that pairs a property name with the value object found under it, exposed both as
 * public fields and through bean accessors.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.references;

import java.util.Objects;

public final class ValueObjectReferenceUpdate {
    public String fieldName;
    public Object valueObject;

    public ValueObjectReferenceUpdate() {
    }

    public ValueObjectReferenceUpdate(String fieldName, Object valueObject) {
        this.fieldName = fieldName;
        this.valueObject = valueObject;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getValueObject() {
        return valueObject;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setValueObject(Object valueObject) {
        this.valueObject = valueObject;
    }

    /**
     * Equality and hash use both fields and the value object's own equals and hashCode, so
     * changing a field after insertion into a hash-based collection hides the entry there.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ValueObjectReferenceUpdate that = (ValueObjectReferenceUpdate) o;
        return Objects.equals(fieldName, that.fieldName) &&
                Objects.equals(valueObject, that.valueObject);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldName, valueObject);
    }
}
