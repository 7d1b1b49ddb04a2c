/*
 * Pairs the javax.validation @NotNull annotation class with a fixed human-readable rule
 * description.
 */
package com.cisco.ngfw.onbox.annotationdescriptors;

import java.lang.annotation.Annotation;

import javax.validation.constraints.NotNull;

/**
 * Used to describe the used of standard javax.validation.constraints.NotNull annotations.
 *
 */
public class NotNullDescriptor implements Descriptor {

    private static final Class<? extends Annotation> ANNOTATION_CLASS = NotNull.class;

    @Override
    public Class<? extends Annotation> getAnnotationClass() {
        return ANNOTATION_CLASS;
    }
    
    @Override
    public String describe(Annotation annotation) {
        // The annotation argument is never inspected, so the message is the same for any input,
        // including null.
        return "cannot be null";
    }
}
