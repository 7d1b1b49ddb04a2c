/*
 * Jackson mapper for the SSP service. At construction it registers a serializer for SSPJson and a
 * String deserializer that trims whitespace. registerType later adds a serializer and deserializer
 * pair for one model type, taken from the two injected factories. Those factories are null until
 * field injection finishes, so registerType works only after the bean is fully built.
 */
package com.cisco.ngfw.onbox.ssp.converter;

import com.cisco.ngfw.onbox.ssp.deserializer.SSPDeserializerFactory;
import com.cisco.ngfw.onbox.ssp.models.SSPJson;
import com.cisco.ngfw.onbox.ssp.serializer.SSPJsonSerializer;
import com.cisco.ngfw.onbox.ssp.serializer.SSPSerializerFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SSPObjectMapper extends ObjectMapper {

    @Autowired
    private SSPSerializerFactory sspSerializerFactory;

    @Autowired
    private SSPDeserializerFactory sspDeserializerFactory;

    public SSPObjectMapper() {
        SimpleModule module = new SimpleModule();
        module.addSerializer(SSPJson.class, new SSPJsonSerializer());
        // Auto-trim every String read from a response.
        module.addDeserializer(String.class, new StdScalarDeserializer<String>(String.class) {
            @Override
            public String deserialize(JsonParser p, DeserializationContext ctxt)
                    throws IOException, JsonProcessingException {
                // For example " abc " becomes "abc". A null value from the parser stays null
                // because StringUtils.trim returns null for null.
                return StringUtils.trim(p.getValueAsString());
            }
        });

        registerModule(module);

    }

    /**
     * Each call registers a new module for the given type, with both halves looked up in the
     * factories by that same class.
     */
    public <T> void registerType(Class<T> onboxType) {
        SimpleModule module = new SimpleModule();
        module.addSerializer(onboxType, sspSerializerFactory.get(onboxType));
        module.addDeserializer(onboxType, sspDeserializerFactory.get(onboxType));
        registerModule(module);
    }
}
