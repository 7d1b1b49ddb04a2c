/*
 * Writes a Country for REST output as id, name, type and code, opening its own object only when
 * the generator is not already inside one.
 */
package com.cisco.ngfw.onbox.models.serializers.applicationfilter;

import com.cisco.ngfw.onbox.models.Country;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.util.NameTransformer;

import java.io.IOException;

import org.apache.commons.lang3.text.WordUtils;

public class RESTCountrySerializer extends UICountrySerializer {

    public RESTCountrySerializer(BeanSerializerBase src, NameTransformer transformer) {
        super(src, transformer);

    }

    @Override
    public void serializeFields(Object bean, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        Country country = (Country) bean;

        // inObject records whether this call opened the object, so the object is closed only in
        // that case.
        boolean inObject = false;
        if (!gen.getOutputContext().inObject()) {
            gen.writeStartObject();
            inObject = true;
        }

        gen.writeStringField("id",
                country.getUuid());
        gen.writeStringField("name",
                WordUtils.capitalize(country.getName(), null));
        gen.writeStringField("type",
                country.getKind());
        gen.writeNumberField("code",
                (country.getCode()));
        if (inObject) {
            gen.writeEndObject();
        }
    }
}
