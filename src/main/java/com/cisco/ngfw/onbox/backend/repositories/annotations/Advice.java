package com.cisco.ngfw.onbox.backend.repositories.annotations;

import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotation to be used by repository classes to advize the class methods
 * The purpose of the aspect is to notify the related parties that an
 * action was performed on a particular domain object.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Advice {

    /**
     * Kind of database event reported for the annotated method. It has no default, so every use of
     * this annotation must name one explicitly.
     */
    DbEventParams.DbEventType action();
    /**
     * Performs the redirection.
     *
     */
    boolean redirect() default false;
    /**
     * The redirection target as a fully qualified method name
     */
    String redirectTo() default "";
    /**
     * these should correlate with the parameter position in the original method and the target method
     * so the actual arguments be passed on to the target method
     */
    Class<?>[] redirectionParams() default {};
}
