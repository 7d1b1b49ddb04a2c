/*
 * Writes an SSPJson's stored JSON text straight into the output as it is.
 */
package com.cisco.ngfw.onbox.ssp.serializer;

import com.cisco.ngfw.onbox.ssp.models.SSPJson;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class SSPJsonSerializer extends JsonSerializer<SSPJson> {

    @Override
    public void serialize(SSPJson value, JsonGenerator gen, SerializerProvider serializers)
            throws IOException {
        // writeRaw inserts the string without escaping or checking it, so the stored text must
        // already be valid JSON for the surrounding output.
        gen.writeRaw(value.getJson());
    }
}
