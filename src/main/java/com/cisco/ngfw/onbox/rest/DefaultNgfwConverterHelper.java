/*
 * Restlet converter that turns JSON request bodies into entity objects and response objects into
 * JSON representations, leaving the Jackson work to the shared representation class. At startup it
 * passes any injected serializers and deserializers to that class so the shared mapper is built
 * with them. For each conversion it asks the optional view provider for a view class and sets it
 * on a new representation; without a provider, no view is applied. A score of 0.75 claims REST
 * response objects on output and identified entities on JSON input; anything else scores zero and
 * is left to other converters.
 */
package com.cisco.ngfw.onbox.rest;

import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.rest.models.PaginatedRESTResponse;
import com.cisco.ngfw.onbox.rest.models.RESTResponse;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.restlet.data.MediaType;
import org.restlet.data.Preference;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.engine.resource.VariantInfo;
import org.restlet.representation.Representation;
import org.restlet.representation.Variant;
import org.restlet.resource.Resource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultNgfwConverterHelper extends ConverterHelper {
    /**
     * Serves both as the variant advertised for entities and as the reference for every media-type
     * compatibility check.
     */
    private static final VariantInfo JSON_VARIANT = new VariantInfo(MediaType.APPLICATION_JSON);
    private JsonViewTypeProvider jsonViewTypeProvider;

    /**
     * Optional injections keep these empty defaults when no such beans exist, so init never
     * receives null.
     */
    @Autowired(required = false)
    private List<JsonSerializer> serializers = Collections.emptyList();

    @Autowired(required = false)
    private List<JsonDeserializer> deserializers = Collections.emptyList();

    @Autowired(required = false)
    public void setJsonViewTypeProvider(JsonViewTypeProvider jsonViewTypeProvider) {
        this.jsonViewTypeProvider = jsonViewTypeProvider;
    }

    /**
     * Runs after injection. Because the shared init ignores later calls, only the first helper's
     * lists reach the mapper.
     */
    @PostConstruct
    public void init() {
        DefaultNGFWRepresentation.init(serializers, deserializers);
    }

    @Override
    public List<Class<?>> getObjectClasses(Variant source) {
        if (isSupportedMediaType(source)) {
            List<Class<?>> supportedClasses = new ArrayList<>();
            addObjectClass(supportedClasses, RESTResponse.class);
            addObjectClass(supportedClasses, PaginatedRESTResponse.class);
            addObjectClass(supportedClasses, Entity.class);
            return supportedClasses;
        }
        return Collections.emptyList();
    }

    @Override
    public List<VariantInfo> getVariants(Class<?> source) {
        // Only entity subclasses advertise JSON; a null class or any other class gets no variant.
        if (source != null && Entity.class.isAssignableFrom(source)) {
            return addVariant(null, JSON_VARIANT);
        }
        return Collections.emptyList();
    }

    @Override
    public float score(Object source, Variant target, Resource resource) {
        // The output score depends only on the object's type, never on the target variant.
        if (source instanceof RESTResponse || source instanceof PaginatedRESTResponse) {
            return 0.75f;
        }
        return 0f;
    }

    @Override
    public <T> float score(Representation source, Class<T> target, Resource resource) {
        // Input is claimed only when the body is JSON-compatible and the target is an identified
        // entity. For example, a JSON body read as String scores 0.
        if (isSupportedMediaType(source) && IdEntity.class.isAssignableFrom(target)) {
            return 0.75f;
        }
        return 0f;
    }

    @Override
    public <T> T toObject(Representation source, Class<T> target, Resource resource) throws IOException {
        T result = null;
        if (isSupportedMediaType(source)) {
            DefaultNGFWRepresentation<T> defaultNGFWRepresentation = new DefaultNGFWRepresentation<>(source, target);
            defaultNGFWRepresentation.setViewType(
               Optional.ofNullable(jsonViewTypeProvider)
                       .map(JsonViewTypeProvider::getViewType)
                       .orElse(null)
            );

            result = defaultNGFWRepresentation.getObject();
        }
        return result;
    }

    @Override
    public Representation toRepresentation(Object source, Variant target, Resource resource) {
        DefaultNGFWRepresentation representation = null;
        // A target with no media type is set to JSON in place, which changes the caller's variant
        // and lets the check below pass.
        if (target.getMediaType() == null) {
            target.setMediaType(MediaType.APPLICATION_JSON);
        }
        if (isSupportedMediaType(target)) {
            DefaultNGFWRepresentation<Object> defaultNGFWRepresentation = new DefaultNGFWRepresentation<>(
                target.getMediaType(), source
            );

            defaultNGFWRepresentation.setViewType(
                Optional.ofNullable(jsonViewTypeProvider)
                        .map(JsonViewTypeProvider::getViewType)
                        .orElse(null)
            );

            representation = defaultNGFWRepresentation;
        }
        // Null when the target is not JSON-compatible, for example an XML variant.
        return representation;
    }

    /**
     * Ignores the entity class and records JSON with full quality among the client's preferences.
     */
    @Override public <T> void updatePreferences(List<Preference<MediaType>> preferences, Class<T> entity) {
        updatePreferences(preferences, MediaType.APPLICATION_JSON, 1.0f);
    }

    /**
     * A null variant is unsupported; otherwise compatibility with the JSON variant decides.
     */
    private boolean isSupportedMediaType(Variant source) {
        if (source != null) {
            return JSON_VARIANT.isCompatible(source);
        } else {
            return false;
        }
    }
}
