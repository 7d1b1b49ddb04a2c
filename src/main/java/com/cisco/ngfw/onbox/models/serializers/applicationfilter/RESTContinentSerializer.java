/*
 * Writes a Continent for REST output with only id, name, type and code, leaving out the countries,
 * country codes and deprecated flag that the UI parent serializer adds.
 */
package com.cisco.ngfw.onbox.models.serializers.applicationfilter;

import com.cisco.ngfw.onbox.models.Continent;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.util.NameTransformer;

import java.io.IOException;

public class RESTContinentSerializer extends UIContinentSerializer {


    public RESTContinentSerializer(BeanSerializerBase src, NameTransformer transformer) {
        super(src, transformer);

    }

    @Override
    public void serializeFields(Object bean, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        Continent continent = (Continent) bean;
        boolean useObject = false;

        // Braces are written only when the generator is not already inside an object; when the
        // fields are being unwrapped into a parent object, they go straight into it.
        if (!gen.getOutputContext().inObject()) {
            gen.writeStartObject();
            useObject = true;
        }

        gen.writeStringField("id",
                continent.getUuid());
        // Short codes are expanded by the inherited lookup, so "na" becomes "North America".
        gen.writeStringField("name",
                convertContinentName(continent.getName()));
        gen.writeStringField("type",
                continent.getKind());
        gen.writeNumberField("code",
                (continent.getCode()));
        if (useObject) {
            gen.writeEndObject();
        }
    }
}
