/*
 * Writes an ErrorResponse as JSON of the form {"error": {"severity", "key", "messages":
 * [{"description", "code", "location"}]}}, taking the severity from its type string and the key
 * from the category name.
 */
package com.cisco.ngfw.onbox.rest.serializers;

import com.cisco.ngfw.onbox.rest.models.ErrorResponse;
import com.cisco.ngfw.onbox.rest.models.NGFWErrorMessage;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;

public class ErrorResponseSerializer extends JsonSerializer<ErrorResponse> {

	/**
	 * The severity, the key and the message list are used without null checks, so all three must
	 * be set before serializing.
	 */
	@Override
	public void serialize(ErrorResponse errorResponse, JsonGenerator gen, SerializerProvider serializers)
			throws IOException {
		gen.writeStartObject();
		gen.writeObjectFieldStart("error");
		gen.writeStringField(ErrorResponse.SEVERITY, errorResponse.getSeverity().getType());
		gen.writeStringField(ErrorResponse.KEY, errorResponse.getKey().getCategoryName());

		List<NGFWErrorMessage> errorMessageList = errorResponse.getMessages();
		gen.writeArrayFieldStart(ErrorResponse.MESSAGES);
		for (NGFWErrorMessage errorMessage : errorMessageList) {
			gen.writeStartObject();
			gen.writeStringField("description", errorMessage.getDescription());
			gen.writeStringField("code", errorMessage.getCode());
			gen.writeStringField("location", errorMessage.getLocation());
			gen.writeEndObject();
		}
		// The three closing calls end, in this order, the messages array, the "error" object and
		// the outer object, each matching its start call above.
		gen.writeEndArray();
		gen.writeEndObject();
		gen.writeEndObject();
	}
}
