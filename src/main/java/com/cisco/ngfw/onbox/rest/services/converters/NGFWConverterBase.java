package com.cisco.ngfw.onbox.rest.services.converters;

import com.cisco.ngfw.onbox.rest.NGFWRepresentation;

import java.io.IOException;
import java.util.List;

import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Preference;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.engine.resource.VariantInfo;
import org.restlet.representation.Representation;
import org.restlet.representation.Variant;
import org.restlet.resource.Resource;

public abstract class NGFWConverterBase extends ConverterHelper {
    private static final String REFERENCES_EXPANDED_HEADER = "References-Expanded";
    private static final VariantInfo JSON_VARIANT = new VariantInfo(MediaType.APPLICATION_JSON);

    /**
     * Create new instance of the concrete subclass of NGFWRepresentation based
     * on the source
     *
     * @param source REST service source representation
     * @param target type of the target object
     * @param resource current resource
     * @return new instance of a subclass of NGFWRepresentation
     */
    protected abstract <T> NGFWRepresentation<?> create(Representation source,
            Class<T> target, Resource resource);

    /**
     * Create new instance of the concrete subclass of NGFWRepresentation based
     * on the source
     *
     * @param mediaType target media type
     * @param source target object
     * @param isUI whether the response is produced for the UI
     * @param resource current resource
     * @return new instance of a subclass of NGFWRepresentation
     */
    protected abstract <T> NGFWRepresentation<T> create(MediaType mediaType,
            T source, Boolean isUI, Resource resource);

    /**
     * Helper method to check supported media types by this converter
     *
     * @param source variant to check
     * @return true if the specified variant's media type is compatible with the supported one
     */
    private boolean isSupportedMediaType(Variant source) {
        // A null variant is treated as unsupported rather than passed to the compatibility check.
        if (source != null) {
            return JSON_VARIANT.isCompatible(source);
        }
        return false;
    }

    /**
     * Returns the list of object classes supported by this converter.
     */
    @Override
    public List<Class<?>> getObjectClasses(Variant source) {
        // Stays null when the variant is not JSON-compatible, so this converter offers no classes
        // for other media types.
        List<Class<?>> supportedClasses = null;
        if (isSupportedMediaType(source)) {
            // Object.class is listed so that any Java type can be read from or written as JSON by
            // this converter.
            supportedClasses = addObjectClass(supportedClasses, Object.class);
            supportedClasses = addObjectClass(supportedClasses, NGFWRepresentation.class);
        }
        return supportedClasses;
    }

    /**
     * Returns the list of variants supported by this converter.
     */
    @Override
    public List<VariantInfo> getVariants(Class<?> source) throws IOException {
        List<VariantInfo> supportedVariants = null;
        // Any non-null class is offered only as JSON. A null class yields null, meaning no
        // variants.
        if (source != null) {
            supportedVariants = addVariant(supportedVariants, JSON_VARIANT);
        }
        return supportedVariants;
    }

    /**
     * Indicates the capacity of the converter to process the source object
     * into a representation of the given media type. 1.0 means the converter
     * will process the call, 0.0 means it won't process the call.
     */
    @Override
    public float score(Object source, Variant target, Resource resource) {
        // The target variant and resource are not consulted. NGFWRepresentation sources always
        // score 1.0 and every other object scores 0.8, so another converter scoring higher can
        // still take plain objects.
        float result = -1.0F;

            if (source instanceof NGFWRepresentation) {
                result = 1.0F;
            } else {
                result = 0.8F;
            }

        return result;
    }

    /**
     * Indicates the capacity of the converter to process the given
     * representation into an object of a certain class.
     */
    @Override
    public <T> float score(Representation source, Class<T> target,
            Resource resource) {
        float result = -1.0F;

        // A non-JSON representation scores -1.0, which keeps Restlet from picking this converter
        // for it.
        if (isSupportedMediaType(source)) {
            result = 1.0F;

        }

        return result;
    }

    @Override
    public <T> T toObject(Representation source, Class<T> target,
            Resource resource) throws IOException {
        Object result = null;
        NGFWRepresentation<?> jacksonSource = null;

        // Returns null when the media type is not JSON-compatible. Otherwise the subclass parses
        // the body and the parsed object is returned, cast unchecked to T.
        if (isSupportedMediaType(source)) {
            jacksonSource = create(source, target, resource);
            result = jacksonSource.getObject();
        }

        return (T) result;
    }

    /**
     * Constructor of a REST representation using a concrete subclass
     * implementation of {@link NGFWRepresentation}.
     *
     */
    @Override
    public Representation toRepresentation(Object source,
            Variant target, Resource resource) throws IOException {
        NGFWRepresentation representation = null;

        // A variant without a media type is defaulted to JSON here, so the compatibility check
        // below passes and the variant itself is changed for the caller.
        if (target.getMediaType() == null) {
            target.setMediaType(MediaType.APPLICATION_JSON);
        }

        if (isSupportedMediaType(target)) {
            Request request = resource == null ? null : resource.getRequest();
            Boolean isUI = Boolean.FALSE;
            if (request != null) {
                // Only the presence of the header matters; its value is ignored and the name is
                // matched case-insensitively.
                String header = request.getHeaders().getFirstValue(REFERENCES_EXPANDED_HEADER, true);
                if (header != null) {
                    // OK, we must produce a response for UI
                    isUI= Boolean.TRUE;
                }
            }
            representation = create(target.getMediaType(), source, isUI, resource);
        }

        // Null when the target media type is not JSON-compatible.
        return representation;

    }

    @Override
    public <T> void updatePreferences(List<Preference<MediaType>> preferences,
            Class<T> entity) {
        // JSON is always preferred with full quality, whatever the entity class.
        updatePreferences(preferences, MediaType.APPLICATION_JSON, 1.0F);
    }
}
