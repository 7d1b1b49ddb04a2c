/*
 * Narrows SSL policy output to four reference fields: id, type, version and name. It skips the
 * bean-property output the parent serializer would write.
 */
package com.cisco.ngfw.onbox.models.serializers.ssl;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.util.NameTransformer;

import java.io.IOException;

/**
 * @see ConfigEntity
 */
public class RESTSSLPolicySerializer extends UISSLPolicySerializer {

    public RESTSSLPolicySerializer(BeanSerializerBase src, NameTransformer transformer) {
        super(src, transformer);
    }

    @Override
    public void serializeFields(Object bean, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // The first attempt assumes the generator is already inside an object. If it is not,
        // Jackson rejects the first field name with JsonGenerationException before anything is
        // written, and the four fields are written again inside a newly opened object.
        try {
            serializeRestFields(bean, gen, serializers);
        } catch (JsonGenerationException ex) {
            gen.writeStartObject();
            serializeRestFields(bean, gen, serializers);
            gen.writeEndObject();
        }
    }

    protected void serializeRestFields(Object bean, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        ConfigEntity entity = (ConfigEntity) bean;
        gen.writeStringField("id", entity.getUuid());
        gen.writeStringField("type", entity.getKind());
        gen.writeStringField("version", entity.getVersion());
        gen.writeStringField("name", entity.getName());
    }
}
