/*
 * Reads EncryptedString values from JSON and keeps the incoming text as the stored encrypted
 * value, without decrypting or re-encrypting it.
 */
package com.cisco.ngfw.onbox.models.serializers;

import com.cisco.ngfw.onbox.models.EncryptedString;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class EncryptedStringDeserializer extends JsonDeserializer<EncryptedString> {

    /**
     * The untyped path always returns null, so only typed deserialization produces a value.
     */
    @Override
    public EncryptedString deserialize(JsonParser p, DeserializationContext ctxt) {
        return null;
    }

    @Override
    public EncryptedString deserializeWithType(JsonParser p, DeserializationContext ctxt,
                                               TypeDeserializer typeDeserializer) throws IOException {

        String encString = p.readValueAs(String.class);
        // Null, empty and whitespace-only text, such as "  ", all give a null field rather than an
        // empty wrapper.
        if (StringUtils.isBlank(encString)) {
            return null;
        }
        EncryptedString encryptedString = new EncryptedString();
        encryptedString.setEncryptedString(encString);

        return encryptedString;
    }
}
