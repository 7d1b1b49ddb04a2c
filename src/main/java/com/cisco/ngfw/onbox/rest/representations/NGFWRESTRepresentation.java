/*
 * Ties the multi-version JSON handling to one mapper shared by all instances, built from the
 * parent's defaults with RESTSimpleModule registered once in the static block. The reader and the
 * writer both apply the platform view class from JsonViewRepresentation, looked up again on each
 * call. The writer pretty-prints, and the reader binds to the object class given to the input
 * constructor.
 */
package com.cisco.ngfw.onbox.rest.representations;

import com.cisco.ngfw.onbox.rest.NGFWRepresentation;
import com.cisco.ngfw.onbox.rest.services.converters.RESTSimpleModule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

public class NGFWRESTRepresentation<T> extends NGFWMultiVersionRepresentation<T> {

    private static ObjectMapper objectMapper = NGFWRepresentation.newMapperWithDefaults();
    static {
        objectMapper.registerModule(new RESTSimpleModule());
    }

    /**
     * Constructor for parsing input
     */
    public NGFWRESTRepresentation(Representation representation, Class<T> objectClass, String apiVersion) {
        super(representation, objectClass, apiVersion);
    }

    /**
     * Constructor for writing output
     */
    public NGFWRESTRepresentation(MediaType mediaType, T object, String apiVersion, String originalPath, String replacementPath, String apiBasePath) {
        super(mediaType, object,apiVersion, originalPath,replacementPath,apiBasePath);
    }

    @Override
    public ObjectWriter getObjectWriter() {
        // On older versions this writer only produces an intermediate string, which the parent
        // reparses into a tree.
        return objectMapper.writerWithView(JsonViewRepresentation.getViewClass()).
            withDefaultPrettyPrinter();
    }

    @Override
    public ObjectReader getObjectReader() {
        return objectMapper.readerWithView(JsonViewRepresentation.getViewClass()).forType(getObjectClass());
    }

    @Override
    protected ObjectMapper getObjectMapper() {
        return objectMapper;
    }

}
