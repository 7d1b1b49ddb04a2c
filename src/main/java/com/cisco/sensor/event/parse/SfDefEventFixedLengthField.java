/*
 * Field definition that adds a byte length, set once at construction, to the shared field
 * metadata; the value is stored unchecked.
 */
package com.cisco.sensor.event.parse;

/**
 * A data field of a sensor event block that takes a fixed number of bytes.
 */
public class SfDefEventFixedLengthField extends SfDefEventField {

    private final int fixedLength;

    public SfDefEventFixedLengthField(String fieldName, String catalogFieldName, int fixedLength,
            FieldRawType rawType, FieldTransformMode transformMode) {
        super(fieldName, catalogFieldName, rawType, transformMode);
        this.fixedLength = fixedLength;
    }

    public int getFixedLength() {
        return fixedLength;
    }
}
