/*
 * Writes an application as a short reference object with four string fields: value, name,
 * decrypted_only_detector and type. The type is always "app" and the detector flag is the string
 * "0", matching the filter reference shape apart from the type.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.cisco.ngfw.onbox.models.Application;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;

public class ApplicationSerializer extends JsonSerializer<Application> {
	
	private static final String TYPE = "type";
	private static final String APP = "app";
	private static final String ZERO = "0";
	private static final String DECRYPTED_ONLY_DETECTOR = "decrypted_only_detector";
	private static final String NAME = "name";
	private static final String VALUE = "value";
	
    /**
     * Delegates to serialize, so no type id is added even under polymorphic typing.
     */
    @Override
    public void serializeWithType(Application value, JsonGenerator gen,
            SerializerProvider serializers, TypeSerializer typeSer)
            throws IOException {
        serialize(value, gen, serializers);

    }
    
    @Override
    public void serialize(Application app, JsonGenerator jsonGenerator, SerializerProvider serializers)
            throws IOException, JsonProcessingException {
        jsonGenerator.writeStartObject();
        // The numeric id is written as its decimal string, so 42 becomes "42"; a null id is
        // written as JSON null rather than raising an error.
        jsonGenerator.writeStringField(VALUE, app.getAppId() == null ? null : Long.toString(app.getAppId()));
        jsonGenerator.writeStringField(NAME, app.getName());
        jsonGenerator.writeStringField(DECRYPTED_ONLY_DETECTOR, ZERO);
        jsonGenerator.writeStringField(TYPE, APP);
        jsonGenerator.writeEndObject();
        
    }
	
}
