/*
 * Jackson module that configures the shared mapper for entity JSON. Sets are read as
 * insertion-ordered sets. Error responses and encrypted strings get their own serializers.
 * Injected serializers and deserializers are added under the type each one handles. Incoming
 * strings are trimmed. Config and management entity beans are wrapped in a REST entity serializer.
 * Every registration happens inside setupModule before the base class applies them, so new ones
 * must stay above the final super call.
 */
package com.cisco.ngfw.onbox.rest;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.serializers.EncryptedStringDeserializer;
import com.cisco.ngfw.onbox.models.serializers.EncryptedStringSerializer;
import com.cisco.ngfw.onbox.models.serializers.ErrorResponseSerializer;
import com.cisco.ngfw.onbox.rest.models.ErrorResponse;
import com.cisco.ngfw.onbox.rest.serializers.RESTEntitySerializer;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DefaultNgfwSimpleModule extends SimpleModule {
    private List<JsonSerializer> serializers;
    private List<JsonDeserializer> deserializers;

    public DefaultNgfwSimpleModule(List<JsonSerializer> serializers, List<JsonDeserializer> deserializers) {
        // Null lists become empty so setupModule can iterate them without checks.
        this.serializers = Optional.ofNullable(serializers).orElse(Collections.emptyList());
        this.deserializers = Optional.ofNullable(deserializers).orElse(Collections.emptyList());
    }

    @Override public void setupModule(Module.SetupContext context) {
        // A property declared as Set is read as a LinkedHashSet, which keeps the JSON array order.
        addAbstractTypeMapping(Set.class, LinkedHashSet.class);
        addSerializer(ErrorResponse.class, new ErrorResponseSerializer());
        addSerializer(EncryptedString.class, new EncryptedStringSerializer());
        addDeserializer(EncryptedString.class, new EncryptedStringDeserializer());
        // Injected serializers that report no handled type are skipped. Because they are
        // registered after the built-in ones, an injected serializer for the same type takes its
        // place.
        serializers.forEach(serializer -> {
            if (serializer.handledType() != null) {
                addSerializer(serializer.handledType(), serializer);
            }
        });
        // The trimming String deserializer below is added after these, so it takes the place of
        // any injected one for String.
        deserializers.forEach(deserializer -> {
            if (deserializer.handledType() != null) {
                addDeserializer(deserializer.handledType(), deserializer);
            }
        });
        // This trims each string after deserialize.
        addDeserializer(String.class, new StdScalarDeserializer<String>(String.class) {
            @Override public String deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException {
                // getValueAsString gives null for tokens with no string form, and StringUtils.trim
                // passes null through; "  abc " becomes "abc".
                return StringUtils.trim(jsonParser.getValueAsString());
            }
        });
        context.addBeanSerializerModifier(new BeanSerializerModifier() {
            @Override public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription beanDesc,
                JsonSerializer<?> serializer) {
                // Wraps Jackson's own bean serializer for any subclass of either entity type; the
                // cast requires that serializer to be bean-based.
                if (ConfigEntity.class.isAssignableFrom(beanDesc.getBeanClass()) || ManagementEntity.class.isAssignableFrom(beanDesc.getBeanClass())) {
                    return new RESTEntitySerializer((BeanSerializerBase) serializer);
                } else {
                    return serializer;
                }
            }
        });
        // The base call hands the mappings and serializers added above to the context, so anything
        // added after it would not be registered.
        super.setupModule(context);
    }
}
