/*
 * Writes a SystemInformation as JSON. Each map entry becomes either a keyed field or, depending on
 * its class's SystemInformationJsonViewRepresentation, a set of properties merged into the
 * enclosing object, and id and type are appended after the entries. When Jackson embeds this bean
 * unwrapped, it calls unwrappingSerializer, which returns a copy whose flag suppresses the outer
 * braces so the fields join the parent object.
 */
package com.cisco.ngfw.onbox.models.serializers;

import com.cisco.ngfw.onbox.annotations.SystemInformationJsonViewRepresentation;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.impl.UnwrappingBeanSerializer;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.util.NameTransformer;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializes {@link SystemInformation} by writing each entry of its map, applying the mixin and
 * unwrapping declared by {@link SystemInformationJsonViewRepresentation}, followed by its id and type.
 **/
@SuppressWarnings("java:S3740")
public class SystemInformationSerializer extends UnwrappingBeanSerializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemInformationSerializer.class.getCanonicalName());
    /**
     * When true, the enclosing serializer owns the object braces, so serializeFields writes only
     * fields.
     */
    private final boolean unwrapping;

    public SystemInformationSerializer(BeanSerializerBase src, NameTransformer transformer, boolean isWrapping) {
        super(src, transformer);
        this.unwrapping = isWrapping;
    }

    @Override
    public JsonSerializer<Object> unwrappingSerializer(NameTransformer transformer) {
        return new SystemInformationSerializer(this, transformer, true);
    }

    @SuppressWarnings({"java:S3776"})
    public void serializeFields(Object bean, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        SystemInformation value = (SystemInformation) bean;
        Map<String, ? extends IdEntity> map = value.getSystemInformationMap();
        // Example: with the map {"versionInfo": v} and v unannotated, the output is
        // {"versionInfo":{...},"id":...,"type":...}. In unwrapped mode the same fields are written
        // without the braces.
        if (!unwrapping) {
            gen.writeStartObject();
        }
        map.forEach((k, v) -> {
            try {

                LOGGER.debug("Serializing object: " + k);
                if (v != null) {
                    // A new mapper for each entry keeps the mixin registered for this value's
                    // class from affecting other entries.
                    ObjectMapper mapper = new ObjectMapper();
                    boolean systemInformationUnwrapped = false;
                    if (v.getClass().isAnnotationPresent(SystemInformationJsonViewRepresentation.class)) {
                        systemInformationUnwrapped = true;
                        Class<?> type = v.getClass().getAnnotation(SystemInformationJsonViewRepresentation.class).mixinType();
                        mapper.addMixIn(v.getClass(), type);
                    }
                    if (systemInformationUnwrapped) {
                        if (v.getClass().getAnnotation(SystemInformationJsonViewRepresentation.class).unwrapProperties()) {
                            // The key k is not written here, so the value's own properties become
                            // siblings of the other entries and of id and type.
                            mapper.getSerializerProviderInstance()
                                    .findValueSerializer(v.getClass())
                                    .unwrappingSerializer(null)
                                    .serialize(v, gen, serializers);

                        } else {
                            gen.writeFieldName(k);
                            // The serializer comes from the local mapper and so reflects the
                            // mixin, while the outer provider is passed to serialize.
                            mapper.getSerializerProviderInstance()
                                    .findValueSerializer(v.getClass())
                                    .serialize(v, gen, serializers);
                        }
                    } else {
                        gen.writeFieldName(k);
                        mapper.getSerializerProviderInstance()
                                .findValueSerializer(v.getClass())
                                .serialize(v, gen, serializers);
                    }
                } else {
                    // A null value still produces its key, followed by a JSON null.
                    LOGGER.error("The System Information object data for " + k + " is null, writing as it is");
                    gen.writeFieldName(k);
                    gen.writeObject(v);

                }

            } catch (Exception e) {
                LOGGER.error("Error occurred while serializing object with key " + k);
                // The lambda cannot throw IOException, so any failure is rethrown unchecked, which
                // aborts the whole serialization instead of skipping the entry.
                throw new ApplicationException(e.getMessage());

            }
        });

        gen.writeStringField("id", value.getUuid());
        gen.writeStringField("type", value.getKind());
        if (!unwrapping) {
            gen.writeEndObject();
        }

    }

}
