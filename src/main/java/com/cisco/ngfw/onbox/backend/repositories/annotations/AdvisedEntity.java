package com.cisco.ngfw.onbox.backend.repositories.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation marks a parameter as the entity to be notified in Advised Methods
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface AdvisedEntity {
    /**
     * Whether we are dealing with a collection or not
     */
    boolean isCollection() default false;
    /**
     * Whether we are dealing with a uuid or not
     */
    boolean isUuid() default false;

    /**
     * Whether we should try to resolve the uuid to a IdEntity
     */
    boolean resolveToObject() default false;
}
