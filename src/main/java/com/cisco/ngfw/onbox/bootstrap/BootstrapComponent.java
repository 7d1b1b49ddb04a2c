/*
 * Runtime-retained type annotation that is meta-annotated with Spring's Component, so annotated
 * classes become beans whose attributes stay readable by reflection.
 */
package com.cisco.ngfw.onbox.bootstrap;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.stereotype.Component;

/**
 * Indicates the component is part of bootstrap process.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface BootstrapComponent {

    /**
     * name and value both alias Component's value, so either one sets the bean name; Spring
     * rejects them having different values.
     */
    @AliasFor(annotation = Component.class, attribute = "value")
    String name() default "";

    @AliasFor(annotation = Component.class, attribute = "value")
    String value() default "";

    String description() default "";

    /**
     * The default is a one-element array holding an empty string, not an empty array.
     */
    String[] requires() default "";

    String[] optionallyRequires() default "";

    boolean immediate() default false;

    int phase() default 1;

    long timeUnit() default 1;
}
