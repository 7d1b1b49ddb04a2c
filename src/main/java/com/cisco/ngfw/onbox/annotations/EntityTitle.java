/*
 * A runtime, inherited class-level annotation that names the EntityTitleResolver implementation
 * for an entity.
 */
package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.resolvers.EntityTitleResolver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies the entity title resolver for this entity.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface EntityTitle {

    /**
     * No default is given, so every use must name a resolver class.
     */
    Class<? extends EntityTitleResolver<?>> resolverType();
}
