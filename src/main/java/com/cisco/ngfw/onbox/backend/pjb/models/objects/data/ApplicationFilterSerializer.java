/*
 * Writes an application filter as a short reference object: its uuid as value, its name, the
 * string "0" for decrypted_only_detector and the type "object". Only these four string fields are
 * written, and none of the filter's applications or conditions.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.cisco.ngfw.onbox.models.ApplicationFilter;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;

public class ApplicationFilterSerializer extends JsonSerializer<ApplicationFilter> {

	private static final String OBJECT = "object";
	private static final String TYPE = "type";
	private static final String ZERO = "0";
	private static final String DECRYPTED_ONLY_DETECTOR = "decrypted_only_detector";
	private static final String NAME = "name";
	private static final String VALUE = "value";
	

	
	/**
	 * Delegates to serialize, so no type id is added even when Jackson asks for polymorphic type
	 * information.
	 */
	@Override
	public void serializeWithType(ApplicationFilter value, JsonGenerator gen,
			SerializerProvider serializers, TypeSerializer typeSer)
					throws IOException {
		serialize(value, gen, serializers);

	}

	@Override
	public void serialize(ApplicationFilter appFilter, JsonGenerator jsonGenerator, SerializerProvider serializers)
			throws IOException, JsonProcessingException {

		jsonGenerator.writeStartObject();
		
		jsonGenerator.writeStringField(VALUE, appFilter.getUuid());
		jsonGenerator.writeStringField(NAME, appFilter.getName());
		// The detector flag is the string "0", not a boolean or number.
		jsonGenerator.writeStringField(DECRYPTED_ONLY_DETECTOR, ZERO);
		jsonGenerator.writeStringField(TYPE, OBJECT);
		
		
		jsonGenerator.writeEndObject();
	}

}
