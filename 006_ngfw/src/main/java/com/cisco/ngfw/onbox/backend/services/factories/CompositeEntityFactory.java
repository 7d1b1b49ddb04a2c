package com.cisco.ngfw.onbox.backend.services.factories;

import com.cisco.ngfw.onbox.backend.handlers.CompositeEntityHandler;
import com.cisco.ngfw.onbox.backend.repositories.factories.AbstractEntityFactory;
import com.cisco.ngfw.onbox.models.CompositeEntity;

import org.springframework.stereotype.Component;

/**
 * Returns the handler instance for the key type. The key supported for this factory is CompositeEntity.class.
 * 
 *
 */
@Component
public class CompositeEntityFactory extends AbstractEntityFactory<CompositeEntityHandler<CompositeEntity>> {
    /**
     * Package holding the custom entity handlers
     */
    private final String SERVICE_PACKAGE = "com.cisco.ngfw.onbox.backend.handlers";

    /**
     * @see AbstractEntityFactory#getAbsolutePathForRepository(java.lang.String).
     */
    @Override
    protected String getAbsolutePathForRepository(String entityClassName) {
        // The handler class name is built by convention as the handlers package, the entity simple
        // name and "Handler", so "CompositeEntity" resolves to
        // "com.cisco.ngfw.onbox.backend.handlers.CompositeEntityHandler". Renaming a handler
        // breaks the lookup.
        final String absolutePath = String.format("%s.%sHandler", SERVICE_PACKAGE, entityClassName);
        return absolutePath;
    }
}
