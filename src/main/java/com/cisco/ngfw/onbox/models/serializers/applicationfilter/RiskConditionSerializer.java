/*
 * Emits a RiskCondition as an object with risk and type; the type value comes from getKind and is
 * written directly, so the TypeSerializer argument plays no part.
 */
package com.cisco.ngfw.onbox.models.serializers.applicationfilter;

import com.cisco.ngfw.onbox.models.RiskCondition;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class RiskConditionSerializer extends JsonSerializer<RiskCondition> {

    private static final String RISK = "risk";

    @Override
    public void serializeWithType(RiskCondition riskCondition, JsonGenerator jsonGenerator, SerializerProvider serializers,
            TypeSerializer typeSer) throws IOException {
        jsonGenerator.writeStartObject();
        // A missing rank still produces the key, with a null value.
        if (null == riskCondition.getRisk()) {
            jsonGenerator.writeNullField(RISK);
        } else {
            // toString supplies the text, and RiskConditionDeserializer reads it back with
            // RiskRank.valueOf, so the two round-trip only while toString returns the constant
            // name.
            jsonGenerator.writeStringField(RISK, riskCondition.getRisk().toString());
        }
        jsonGenerator.writeStringField("type", riskCondition.getKind());
        jsonGenerator.writeEndObject();
    }

    @Override
    public void serialize(RiskCondition riskMatcher, JsonGenerator jgen, SerializerProvider provider)
            throws IOException, JsonProcessingException {
        // Intentionally empty; output is produced by serializeWithType.
    }

    @Override
    public Class<RiskCondition> handledType() {
        return RiskCondition.class;
    }

}
