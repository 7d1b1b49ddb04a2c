/*
 * Reads a TypeCondition by loading the value as a tree and converting its applicationType text to
 * an ApplicationType constant; the type field and any others are ignored.
 */
package com.cisco.ngfw.onbox.models.serializers.applicationfilter;

import com.cisco.ngfw.onbox.models.ApplicationType;
import com.cisco.ngfw.onbox.models.TypeCondition;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class TypeConditionDeserializer extends JsonDeserializer<TypeCondition> {

    private static final String APPLICATION_TYPE = "applicationType";

    @Override
    public TypeCondition deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

        JsonNode node = jp.getCodec().readTree(jp);
        TypeCondition typeCondition = new TypeCondition();
        // asText first turns whatever node is found into text, so a number such as 3 is looked up
        // as "3"; ApplicationType.valueOf then needs the exact constant name and throws
        // IllegalArgumentException on any other text.
        ApplicationType applicationType = ApplicationType.valueOf(node.get(APPLICATION_TYPE).asText());
        typeCondition.setApplicationType(applicationType);

        return typeCondition;
    }

    @Override
    public Class<TypeCondition> handledType() {
        return TypeCondition.class;
    }
}
