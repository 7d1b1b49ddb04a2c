/*
 * Pairs the Hibernate Validator @NotEmpty annotation class with a fixed human-readable rule
 * description.
 */
package com.cisco.ngfw.onbox.annotationdescriptors;

import java.lang.annotation.Annotation;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Used to describe the used of standard org.hibernate.validator.constraints.NotEmpty annotations.
 *
 */
public class NotEmptyDescriptor implements Descriptor {

    private static final Class<? extends Annotation> ANNOTATION_CLASS = NotEmpty.class;

    @Override
    public Class<? extends Annotation> getAnnotationClass() {
        return ANNOTATION_CLASS;
    }

    @Override
    public String describe(Annotation annotation) {
        // The annotation argument is never read, so any input, including null, gets the same text
        // as NotBlankDescriptor.
        return "cannot be blank or empty";
    }
}
