/*
 * Writes a Country as a fixed set of JSON fields for Jackson, in place of the bean's default
 * property output. serializeFields opens and closes its own object only when the generator is not
 * already inside one, so the same code works both unwrapped into an enclosing object and as a
 * standalone value.
 */
package com.cisco.ngfw.onbox.models.serializers.applicationfilter;

import com.cisco.ngfw.onbox.models.Country;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.impl.UnwrappingBeanSerializer;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.util.NameTransformer;

import java.io.IOException;

import org.apache.commons.lang3.text.WordUtils;

public class UICountrySerializer extends UnwrappingBeanSerializer {

    public UICountrySerializer(BeanSerializerBase src, NameTransformer transformer) {
        super(src, transformer);
    }

    /**
     * Returns another instance of this class, so unwrapped use keeps the custom field list and
     * does not fall back to plain bean output.
     */
    @Override
    public JsonSerializer<Object> unwrappingSerializer(NameTransformer transformer) {
        return new UICountrySerializer(this, transformer);
    }

    @Override
    public void serializeFields(Object bean, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        boolean startedWritingHere = false;
        Country country = (Country) bean;

        // Start the object here only if the generator is not already inside one.
        if (! gen.getOutputContext().inObject()) {
            gen.writeStartObject();
            startedWritingHere = true;
        }

        gen.writeStringField("id", country.getUuid());
        gen.writeNumberField("code", country.getCode());
        // With null delimiters, capitalize splits on whitespace and upper-cases only each word's
        // first letter: "united states" becomes "United States".
        gen.writeStringField("name", WordUtils.capitalize(country.getName(), null));
        // The key is written in both branches, so "deprecated" is always present, as null when
        // unset.
        if (country.getDeprecated() != null) {
            gen.writeObjectField("deprecated", country.getDeprecated());
        } else {
            gen.writeNullField("deprecated");
        }
        gen.writeStringField("iso2", country.getIso2());
        gen.writeStringField("iso3", country.getIso3());
        gen.writeStringField("type", country.getKind());

        if (startedWritingHere){
            gen.writeEndObject();
        }
    }
}
