/*
 * Pairs the Hibernate Validator @SafeHtml annotation class with a fixed human-readable rule
 * description.
 */
package com.cisco.ngfw.onbox.annotationdescriptors;

import java.lang.annotation.Annotation;

import org.hibernate.validator.constraints.SafeHtml;

/**
 * Used to describe the used of standard org.hibernate.validator.constraints.SafeHtml annotations.
 *
 */
public class SafeHtmlDescriptor implements Descriptor {

    private static final Class<? extends Annotation> ANNOTATION_CLASS = SafeHtml.class;

    @Override
    public Class<? extends Annotation> getAnnotationClass() {
        return ANNOTATION_CLASS;
    }

    @Override
    public String describe(Annotation annotation) {
        // The annotation's whitelist settings are never read; every @SafeHtml gets this same text.
        return "cannot have HTML";
    }
}
