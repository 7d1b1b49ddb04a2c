/*
 * Abstract base for block field definitions that holds their shared metadata, all set once at
 * construction. Subclasses add how the field's length is known: either fixed in the definition,
 * or, for the variable-length subclass, nothing beyond its type.
 */
package com.cisco.sensor.event.parse;

/**
 * Definition of one data field of a sensor event block: its name in the block, the event field
 * catalog name it fills, its raw encoding and how the raw value is turned into the field value.
 */
public abstract class SfDefEventField {

    /** Raw encoding of the field in the block. */
    public enum FieldRawType {
        UINT8, UINT16, UINT32, UINT64, STRING, BLOB
    }

    /** How the raw value becomes the value of the catalog field. */
    public enum FieldTransformMode {
        NONE, IP_ADDRESS, UUID, TIMESTAMP
    }

    private final String fieldName;
    private final String catalogFieldName;
    private final FieldRawType rawType;
    private final FieldTransformMode transformMode;

    protected SfDefEventField(String fieldName, String catalogFieldName, FieldRawType rawType,
            FieldTransformMode transformMode) {
        this.fieldName = fieldName;
        this.catalogFieldName = catalogFieldName;
        this.rawType = rawType;
        this.transformMode = transformMode;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getCatalogFieldName() {
        return catalogFieldName;
    }

    public FieldRawType getRawType() {
        return rawType;
    }

    public FieldTransformMode getTransformMode() {
        return transformMode;
    }
}
