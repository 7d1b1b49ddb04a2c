/*
 * Builds a ProductivityCondition from JSON by reading the whole value as a tree and taking only
 * its productivity field; every other field in the input, such as type, is ignored.
 */
package com.cisco.ngfw.onbox.models.serializers.applicationfilter;

import com.cisco.ngfw.onbox.models.ProductivityCondition;
import com.cisco.ngfw.onbox.models.ProductivityRank;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class ProductivityConditionDeserializer extends JsonDeserializer<ProductivityCondition> {

    private static final String PRODUCTIVITY = "productivity";

    @Override
    public ProductivityCondition deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

        // Reading the tree consumes the entire value, so the parser is left on its closing token.
        JsonNode node = jp.getCodec().readTree(jp);
        ProductivityCondition productivityCondition = new ProductivityCondition();
        String productivity = node.get(PRODUCTIVITY).asText();
        // The text must match a ProductivityRank constant name exactly, case included, because
        // valueOf throws IllegalArgumentException for any other text.
        ProductivityRank productivityRank = ProductivityRank.valueOf(productivity);
        productivityCondition.setProductivity(productivityRank);

        return productivityCondition;
    }

    @Override
    public Class<?> handledType() {
        return ProductivityCondition.class;
    }
}
