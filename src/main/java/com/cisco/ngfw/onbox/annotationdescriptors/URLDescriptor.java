/*
 * Pairs the Hibernate Validator @URL annotation class with a fixed human-readable rule
 * description.
 */
package com.cisco.ngfw.onbox.annotationdescriptors;

import java.lang.annotation.Annotation;

import org.hibernate.validator.constraints.URL;

/**
 * Used to describe the used of standard org.hibernate.validator.constraints.URL annotations.
 *
 */
public class URLDescriptor implements Descriptor {

    private static final Class<? extends Annotation> ANNOTATION_CLASS = URL.class;

    @Override
    public Class<? extends Annotation> getAnnotationClass() {
        return ANNOTATION_CLASS;
    }

    @Override
    public String describe(Annotation annotation) {
        // Protocol, host and port settings on the annotation are never read; every @URL gets this
        // same text.
        return "must be a valid URL";
    }
}
