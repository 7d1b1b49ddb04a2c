/*
 * Keeps a value's content out of JSON output. The plain path emits null and the typed path emits a
 * fixed run of asterisks, so neither ciphertext nor plaintext is written.
 */
package com.cisco.ngfw.onbox.models.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;

public class EncryptedStringSerializer extends JsonSerializer {

    @Override
    public void serialize( Object value, JsonGenerator gen, SerializerProvider serializers )
            throws IOException, JsonProcessingException {
        gen.writeNull();
    }

    @Override
    public void serializeWithType( Object value, JsonGenerator gen, SerializerProvider serializers,
                                   TypeSerializer typeSer ) throws IOException {
        // The value itself is never read, and typeSer is ignored, so no type id is written.
        gen.writeString( "*********" );
    }
}
