/*
 * Field definition that adds nothing to the shared metadata; its class alone marks the field as
 * variable-length.
 */
package com.cisco.sensor.event.parse;

/**
 * A data field of a sensor event block whose length is given in the block.
 */
public class SfDefEventVariableLengthField extends SfDefEventField {

    public SfDefEventVariableLengthField(String fieldName, String catalogFieldName,
            FieldRawType rawType, FieldTransformMode transformMode) {
        super(fieldName, catalogFieldName, rawType, transformMode);
    }
}
