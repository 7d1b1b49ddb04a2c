/*
 * Jackson serializer for SerialNumber whose serialize method returns without touching the
 * generator, so a SerialNumber value produces no JSON output of its own. It is a Spring component
 * and keeps no fields or state.
 */
package com.cisco.ngfw.onbox.ssp.serializer;

import com.cisco.ngfw.onbox.models.SerialNumber;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.springframework.stereotype.Component;

/** 
 * Serializer for SerialNumber that writes nothing.
 */
@SuppressWarnings("rawtypes")
@Component
public class SerialNumberSerializer extends JsonSerializer<SerialNumber> {
	
	@Override
	public void serialize(SerialNumber value, JsonGenerator gen, SerializerProvider serializers)
			throws IOException, JsonProcessingException {
		// NO OP		
	}
}
