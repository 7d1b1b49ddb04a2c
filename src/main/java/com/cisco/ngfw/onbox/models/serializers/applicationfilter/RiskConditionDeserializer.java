/*
 * Creates a RiskCondition from the risk field of the JSON value, which is read as a tree so that
 * the whole value is consumed; other fields are not looked at.
 */
package com.cisco.ngfw.onbox.models.serializers.applicationfilter;

import com.cisco.ngfw.onbox.models.RiskCondition;
import com.cisco.ngfw.onbox.models.RiskRank;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class RiskConditionDeserializer extends JsonDeserializer<RiskCondition> {

    private static final String RISK = "risk";

    @Override
    public RiskCondition deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

        JsonNode node = jp.getCodec().readTree(jp);
        RiskCondition riskCondition = new RiskCondition();
        String risk = node.get(RISK).asText();
        // The text is matched against RiskRank constant names exactly, and valueOf throws
        // IllegalArgumentException for anything else.
        RiskRank riskRank = RiskRank.valueOf(risk);
        riskCondition.setRisk(riskRank);

        return riskCondition;
    }

    @Override
    public Class<?> handledType() {
        return RiskCondition.class;
    }
}
