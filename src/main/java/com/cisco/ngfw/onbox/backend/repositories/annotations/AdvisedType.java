package com.cisco.ngfw.onbox.backend.repositories.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Type the argument, needs to be resolved, and if case of collection, whether its a collection or not
 *
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface AdvisedType {
    /**
     * Whether we are dealing with a collection or not
     */
    boolean isCollection() default false;
}
