/*
 * Serializes SSLPolicy through the inherited bean-property writer, after first making sure the
 * external CA certificate set is not null. When the generator rejects the first field because it
 * is not inside an object, the fields are written again inside a freshly opened one.
 */
package com.cisco.ngfw.onbox.models.serializers.ssl;

import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.impl.UnwrappingBeanSerializer;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.util.NameTransformer;

import java.io.IOException;
import java.util.TreeSet;

public class UISSLPolicySerializer extends UnwrappingBeanSerializer {

    public UISSLPolicySerializer(BeanSerializerBase src, NameTransformer transformer) {
        super(src, transformer);
    }

    @Override
    public JsonSerializer<Object> unwrappingSerializer(NameTransformer transformer) {
        return new UISSLPolicySerializer(this, transformer);
    }

    @Override
    public void serializeFields(Object bean, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        SSLPolicy sslPolicy = (SSLPolicy) bean;

        // Sets an empty TreeSet on the policy itself, so serialization changes the bean, and later
        // reads of this policy also see an empty set rather than null.
        if (sslPolicy != null && sslPolicy.getExternalCACertificates() == null) {
            sslPolicy.setExternalCACertificates(new TreeSet<>());
        }

        try {
            superSerializeFields(sslPolicy, gen, serializers);
        } catch (JsonGenerationException ex) {
            gen.writeStartObject();
            superSerializeFields(bean, gen, serializers);
            gen.writeEndObject();
        }
    }

    /**
     * Delegates to the inherited {@code serializeFields}.
     * @param bean
     * @param gen
     * @param serializers
     * @throws IOException
     */
    protected void superSerializeFields(Object bean, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        super.serializeFields(bean, gen, serializers);
    }
}
