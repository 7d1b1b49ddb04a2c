/*
 * Jackson bean serializer that writes only a small allow-list of properties for each bean. The
 * list is the fixed id, type, version and name, plus any names in the ifAbstractedIncludeFields of
 * the bean class's Representation annotation. Its error handling mirrors BeanSerializer, reporting
 * which property failed.
 */
package com.cisco.ngfw.onbox.rest.serializers;

import com.cisco.ngfw.onbox.rest.Representation;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializer;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.core.annotation.AnnotationUtils;

public class RESTEntitySerializer extends BeanSerializer {

    private static final List<String> ALLOWED_ATTRIBUTES = Arrays.asList("id", "type", "version", "name");

    /**
     * Builds a fresh set on every call, so callers may change it. Spring's findAnnotation also
     * searches superclasses and interfaces for the annotation.
     */
    public static Set<String> getAllAllowedAttrs(Class<?> modelClass) {
        Set<String> allAllowedAttrs = new HashSet<>(ALLOWED_ATTRIBUTES);

        Representation representation = AnnotationUtils.findAnnotation(modelClass, Representation.class);

        if (representation != null) {
            allAllowedAttrs.addAll(Arrays.asList(representation.ifAbstractedIncludeFields()));
        }

        return allAllowedAttrs;
    }

    public RESTEntitySerializer(BeanSerializerBase src) {
        super(src);
    }

    public void serializeFields(Object bean, JsonGenerator gen, SerializerProvider serializers)
            throws IOException, JsonProcessingException {

        final BeanPropertyWriter[] props;
        // The view-filtered property array is used only when one exists and a JSON view is active.
        if (_filteredProps != null && serializers.getActiveView() != null) {
            props = _filteredProps;
        } else {
            props = _props;
        }
        // The counter is declared outside the try so the catch blocks can name the property that
        // was being written when the failure happened.
        int i = 0;
        Set<String> allAllowedAttrs = getAllAllowedAttrs(bean.getClass());
        try {
            for (final int len = props.length; i < len; ++i) {
                final BeanPropertyWriter prop = props[i];
                // Properties whose names are not in the allowed set are skipped silently, leaving
                // them out of the output.
                if (prop != null && allAllowedAttrs.contains(prop.getName())) {
                    prop.serializeAsField(bean, gen, serializers);
                }
            }
            // The any-getter output is written without checking the allow-list.
            if (_anyGetterWriter != null) {
                _anyGetterWriter.getAndSerialize(bean, gen, serializers);
            }
        } catch (Exception e) {
            // When i has run past the array, the failure came from the any-getter step, so a
            // placeholder name is reported.
            String name = (i == props.length) ? "[anySetter]" : props[i].getName();
            wrapAndThrow(serializers, e, bean, name);
        } catch (StackOverflowError e) {
            // Deep recursion, for example through cyclic references, is turned into a
            // JsonMappingException with the bean and property added to its path.
            JsonMappingException mapE = new JsonMappingException(gen,
                    "Infinite recursion (StackOverflowError)", e);
            String name = (i == props.length) ? "[anySetter]" : props[i].getName();
            mapE.prependPath(new JsonMappingException.Reference(bean, name));
            throw mapE;
        }
    }
}
