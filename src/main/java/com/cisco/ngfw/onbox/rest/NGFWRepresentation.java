/*
 * Base Restlet output representation that holds either a Java object to write as JSON or an
 * incoming representation to parse into an object. Subclasses supply the configured Jackson reader
 * and writer. The object constructor serves responses, and write streams the object out. The
 * representation constructor serves requests, and getObject parses the wrapped body on demand into
 * the class given at construction. Both constructors set UTF-8. newMapperWithDefaults builds the
 * mapper settings that subclasses share.
 */
package com.cisco.ngfw.onbox.rest;

import com.cisco.ngfw.onbox.utils.ExceptionUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

public abstract class NGFWRepresentation<T> extends OutputRepresentation {

    private static final Logger LOGGER = Logger.getLogger(NGFWRepresentation.class);

    protected T object;

    private Class<T> objectClass;

    protected Representation representation;

    public NGFWRepresentation(Representation representation, Class<T> objectClass) {
        super(representation.getMediaType());
        this.object = null;
        this.objectClass = objectClass;
        this.representation = representation;
        setCharacterSet(CharacterSet.UTF_8);
    }

    public NGFWRepresentation(MediaType mediaType, T object) {
        super(mediaType);
        this.object = object;
        if (object != null) {
            // The class comes from the runtime object, so a subclass instance is written as its
            // own type; a null object leaves the class null.
            this.objectClass = (Class<T>) object.getClass();
        }
        this.representation = null;
        setCharacterSet(CharacterSet.UTF_8);
    }

    @Override public void write(OutputStream outputStream) throws IOException {
        // A null object writes nothing, which gives an empty body.
        if (object != null) {
            getObjectWriter().writeValue(outputStream, object);
        }
    }

    protected abstract ObjectWriter getObjectWriter();

    protected abstract ObjectReader getObjectReader();

    public T getObject() throws IOException {
        // A held object is returned as is, without parsing; with neither an object nor a body, the
        // result is null. A parsed result is not stored in object.
        try {
            T result = null;
            if (object != null) {
                result = object;
            } else if (representation != null) {
                // String representations are parsed from their toString text, and others from
                // their stream.
                if (representation instanceof StringRepresentation) {
                    result = getObjectReader().readValue(representation.toString());
                } else {
                    result = getObjectReader().readValue(representation.getStream());
                }
            }
            return result;
        } catch (IOException ioe) {
            LOGGER.error("Failed to transform the representation back to the specified type.\n" + "Cause:\n"
                + ioe.getMessage() + "\n" + "Stack trace:\n" + ExceptionUtils.filterStackTrace(ioe));
            throw ioe;
        }
    }

    protected Class<T> getObjectClass() {
        return objectClass;
    }

    public static ObjectMapper newMapperWithDefaults() {
        // Create JsonFactory instance
        JsonFactory jsonFactory = new JsonFactory();
        // Jackson leaves the output stream open after writing, so closing it stays with the
        // caller.
        jsonFactory.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

        // Create the object mapper
        ObjectMapper objectMapper = new ObjectMapper(jsonFactory);
        // An object with a repeated field name is rejected while parsing instead of keeping the
        // last value.
        objectMapper.enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION);
        // Unwrapped properties that carry type information are written without raising an error.
        objectMapper.configure(SerializationFeature.FAIL_ON_UNWRAPPED_TYPE_IDENTIFIERS, false);
        // Properties with no view annotation are included under every view, so a view excludes
        // only properties annotated for other views.
        objectMapper.configure(MapperFeature.DEFAULT_VIEW_INCLUSION, true);
        return objectMapper;
    }
}
