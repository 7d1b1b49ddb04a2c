package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.references;

/**
 * Represents a value object update. Such object does not need to extend
 * {@link com.cisco.ngfw.onbox.models.IdEntity}.
 */
public class ValueObjectReferenceUpdate {
    /**
     * Field name, possibly dotted or with a single-digit index suffix stripped. The value may be
     * masked when it is an EncryptedString.
     */
    public final String fieldName;

    /**
     * The value of the {@link #fieldName}.
     */
    public final Object valueObject;

    ValueObjectReferenceUpdate(String fieldName, Object valueObject) {
        this.fieldName = fieldName;
        this.valueObject = valueObject;
    }
}
