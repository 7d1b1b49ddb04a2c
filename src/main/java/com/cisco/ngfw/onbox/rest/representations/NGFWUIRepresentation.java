/*
 * Ties the multi-version JSON handling to one mapper shared by all instances, built from the
 * parent's defaults with UISimpleModule registered once in the static block. The reader and the
 * writer both apply the platform view class from JsonViewRepresentation, looked up on each call,
 * and the writer pretty-prints. Output can be built with or without the three link paths.
 */
package com.cisco.ngfw.onbox.rest.representations;

import com.cisco.ngfw.onbox.rest.NGFWRepresentation;
import com.cisco.ngfw.onbox.rest.services.converters.UISimpleModule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

public class NGFWUIRepresentation<T> extends NGFWMultiVersionRepresentation<T> {

    private static ObjectMapper objectMapper = NGFWRepresentation.newMapperWithDefaults();
    static {
        objectMapper.registerModule(new UISimpleModule());
    }

    /**
     * Constructor for parsing input
     */
    public NGFWUIRepresentation(Representation representation, Class<T> objectClass, String apiVersion) {
        super(representation, objectClass, apiVersion);
    }

    /**
     * Constructor for writing output
     */
    public NGFWUIRepresentation(MediaType mediaType, T object,String apiVersion) {
        // Passing null for all three paths makes convertLinks and convertPagingData return early,
        // so links in an older-version body keep the replacement path.
        this(mediaType, object,apiVersion,null,null,null);
    }
    /**
     * Constructor for writing output
     */
    public NGFWUIRepresentation(MediaType mediaType, T object,String apiVersion,String originalPath,String replacementPath,String apiBasePath) {
        super(mediaType, object,apiVersion,originalPath,replacementPath,apiBasePath);
    }

    @Override
    public ObjectWriter getObjectWriter() {
        return objectMapper.writerWithView(JsonViewRepresentation.getViewClass()).withDefaultPrettyPrinter();
    }

    @Override
    public ObjectReader getObjectReader() {
        // Binds to the class passed to the input constructor, filtered by the current view class.
        return objectMapper.readerWithView(JsonViewRepresentation.getViewClass()).forType(getObjectClass());
    }

    @Override
    protected ObjectMapper getObjectMapper() {
        return objectMapper;
    }

}
