/*
 * Default JSON output for EncryptedString values, which never shows the stored value: untyped
 * serialization writes null and typed serialization writes a fixed mask string.
 */
package com.cisco.ngfw.onbox.models.serializers;

import com.cisco.ngfw.onbox.models.EncryptedString;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;

public class EncryptedStringSerializer extends JsonSerializer<EncryptedString> {

    @Override
    public void serialize(EncryptedString encryptedString, JsonGenerator jsonGenerator,
                          SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        jsonGenerator.writeNull();
    }

    @Override
    public void serializeWithType(EncryptedString encryptedString, JsonGenerator jsonGenerator,
                                  SerializerProvider serializerProvider,
                                  TypeSerializer typeSerializer) throws IOException {
        // The mask is written as a plain string with no type id, so readers see neither the real
        // value nor a type wrapper.
        jsonGenerator.writeString("*********");
    }

}
