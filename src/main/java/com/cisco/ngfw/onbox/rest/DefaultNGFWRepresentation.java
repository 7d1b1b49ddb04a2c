/*
 * Concrete JSON representation backed by one process-wide Jackson mapper that every instance
 * shares. init must run before any reading or writing, since the mapper stays null until then. It
 * builds the mapper once from the defaults and registers the module holding the given serializers;
 * later init calls do nothing. useModule adds modules only after init and drops them before it.
 * Each instance may carry a view class that limits which annotated properties are written or read;
 * without one, the whole object is handled.
 */
package com.cisco.ngfw.onbox.rest;

import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

public class DefaultNGFWRepresentation<T> extends NGFWRepresentation<T> {

    private static ObjectMapper objectMapper;
    private Class<?> viewType;

    public static synchronized void init(List<JsonSerializer> serializers, List<JsonDeserializer> deserializers) {
        if (objectMapper == null) {
            objectMapper = newMapperWithDefaults();
            // Register any SimpleModule here
            objectMapper.registerModule(new DefaultNgfwSimpleModule(serializers, deserializers));
        }
    }

    public static synchronized void useModule(SimpleModule module) {
        if (objectMapper != null) {
            objectMapper.registerModule(module);
        }
    }

    public DefaultNGFWRepresentation(Representation representation, Class<T> objectClass) {
        super(representation, objectClass);

    }

    public DefaultNGFWRepresentation(MediaType mediaType, T object) {
        super(mediaType, object);
    }

    public Class<?> getViewType() {
        return viewType;
    }

    public void setViewType(Class<?> viewType) {
        this.viewType = viewType;
    }

    @Override
    public ObjectWriter getObjectWriter() {
        if (viewType != null) {
            // Pretty printing is applied in both branches, so the view only changes which
            // properties appear, not the layout.
            return objectMapper.writerWithView(getViewType()).withDefaultPrettyPrinter();
        } else {
            return objectMapper.writerWithDefaultPrettyPrinter();
        }
    }

    @Override
    public ObjectReader getObjectReader() {
        if (viewType != null) {
            return objectMapper.readerWithView(viewType).forType(getObjectClass());
        } else {
            return objectMapper.readerFor(getObjectClass());
        }
    }

}
