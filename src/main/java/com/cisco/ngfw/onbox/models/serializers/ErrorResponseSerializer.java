/*
 * Renders an ErrorResponse as {"error": {severity, key, messages: [{description, code,
 * location}]}}, taking the severity from its type string and the key from its category name.
 */
package com.cisco.ngfw.onbox.models.serializers;

import com.cisco.ngfw.onbox.rest.models.ErrorResponse;
import com.cisco.ngfw.onbox.rest.models.NGFWErrorMessage;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;

public class ErrorResponseSerializer extends JsonSerializer<ErrorResponse> {

    @Override
    public void serialize(ErrorResponse errorResponse, JsonGenerator gen, SerializerProvider serializers)
        throws IOException {
        gen.writeStartObject();
        gen.writeObjectFieldStart("error");
        gen.writeStringField("severity", errorResponse.getSeverity().getType());
        gen.writeStringField("key", errorResponse.getKey().getCategoryName());
        List<NGFWErrorMessage> errorMessageList = errorResponse.getMessages();
        gen.writeArrayFieldStart("messages");
        // An empty message list gives "messages": []. A null list, severity or key throws
        // NullPointerException before the object is closed.
        for (NGFWErrorMessage errorMessage : errorMessageList) {
            gen.writeStartObject();
            gen.writeStringField("description", errorMessage.getDescription());
            gen.writeStringField("code", errorMessage.getCode());
            gen.writeStringField("location", errorMessage.getLocation());
            gen.writeEndObject();
        }
        // Closes the array, then the error object, then the outer object, matching the three opens
        // above.
        gen.writeEndArray();
        gen.writeEndObject();
        gen.writeEndObject();
    }
}
