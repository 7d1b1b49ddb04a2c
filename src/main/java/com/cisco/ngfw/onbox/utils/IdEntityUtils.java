/*
 * Looks up a display name for an entity through the resolver class named by the EntityTitle
 * annotation on its runtime class. Returns null when the annotation is absent or the resolver
 * cannot be built.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.annotations.EntityTitle;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.resolvers.EntityTitleResolver;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdEntityUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(IdEntityUtils.class);

    @Nullable
    public static String getNameOrNull(IdEntity entity) {
        try {
            // Reflection failures yield null. A class without @EntityTitle also yields null.
            final EntityTitle title = entity.getClass().getAnnotation(EntityTitle.class);
            if (title == null) {
                return null;
            }
            final Class<? extends EntityTitleResolver> resolverClass = title.resolverType();

            // A new resolver is built on each call through its no-argument constructor. A
            // constructor that is not accessible, or a class that cannot be instantiated, ends in
            // the catch.
            final EntityTitleResolver resolver = resolverClass.newInstance();
            // Whatever the resolver returns, including null, is passed back unchanged.
            return resolver.getEntityTitle(entity);
        } catch (IllegalAccessException | InstantiationException e) {
            LOGGER.debug(String.format("Unable to get name for %s", entity.getClass()));
            return null;
        }
    }
}
