/*
 * Writes a ProductivityCondition as a flat object holding productivity and type. serializeWithType
 * writes the type field itself from getKind instead of using the supplied TypeSerializer.
 */
package com.cisco.ngfw.onbox.models.serializers.applicationfilter;

import com.cisco.ngfw.onbox.models.ProductivityCondition;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class ProductivityConditionSerializer extends JsonSerializer<ProductivityCondition> {

    @Override
    public void serializeWithType(ProductivityCondition productivityCondition, JsonGenerator gen, SerializerProvider serializers,
            TypeSerializer typeSer) throws IOException {

        gen.writeStartObject();
        // A null rank is written as JSON null, so the result is {"productivity":null,"type":...}
        // rather than an object without the key.
        if (null == productivityCondition.getProductivity()) {
            gen.writeNullField("productivity");
        } else {
            // The rank is written with toString, which for an enum that does not override it is
            // the constant name.
            gen.writeStringField("productivity", productivityCondition.getProductivity().toString());
        }
        gen.writeStringField("type", productivityCondition.getKind());
        gen.writeEndObject();
    }

    @Override
    public void serialize(ProductivityCondition productivityMatcher, JsonGenerator gen, SerializerProvider provider)
            throws IOException {
        // Intentionally empty; output is produced by serializeWithType.
    }

    @Override
    public Class<ProductivityCondition> handledType() {
        return ProductivityCondition.class;
    }

}
