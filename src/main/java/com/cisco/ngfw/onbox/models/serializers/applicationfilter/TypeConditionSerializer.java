/*
 * Produces {"applicationType": ..., "type": ...} for a TypeCondition from serializeWithType,
 * writing the type key from getKind by hand instead of through the TypeSerializer argument.
 */
package com.cisco.ngfw.onbox.models.serializers.applicationfilter;

import com.cisco.ngfw.onbox.models.TypeCondition;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class TypeConditionSerializer extends JsonSerializer<TypeCondition> {

    private static final String APPLICATION_TYPE = "applicationType";

    @Override
    public void serializeWithType(TypeCondition typeCondition, JsonGenerator gen, SerializerProvider serializers,
            TypeSerializer typeSer) throws IOException {
        gen.writeStartObject();
        // A null application type is written as an explicit null entry rather than left out, so
        // readers always see the key.
        if (null == typeCondition.getApplicationType()) {
            gen.writeNullField(APPLICATION_TYPE);
        } else {
            // The enum is written with toString, while TypeConditionDeserializer parses with
            // valueOf; the two agree only while toString returns the constant name.
            gen.writeStringField(APPLICATION_TYPE, typeCondition.getApplicationType().toString());
        }
        gen.writeStringField("type", typeCondition.getKind());
        gen.writeEndObject();
    }

    @Override
    public void serialize(TypeCondition typeMatcher, JsonGenerator jgen, SerializerProvider provider)
            throws IOException, JsonProcessingException {
        // Intentionally empty; output is produced by serializeWithType.
    }

    @Override
    public Class<TypeCondition> handledType() {
        return TypeCondition.class;
    }

}
