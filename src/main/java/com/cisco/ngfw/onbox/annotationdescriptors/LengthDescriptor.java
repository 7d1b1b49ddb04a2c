/*
 * Turns a Hibernate Validator @Length constraint into readable text, reporting the annotation's
 * min and max as an inclusive range.
 */
package com.cisco.ngfw.onbox.annotationdescriptors;

import java.lang.annotation.Annotation;

import org.hibernate.validator.constraints.Length;

/**
 * Used to describe the used of standard org.hibernate.validator.constraints.Length annotations.
 *
 */

public class LengthDescriptor implements Descriptor {

    private static final Class<? extends Annotation> ANNOTATION_CLASS = Length.class;

    @Override
    public Class<? extends Annotation> getAnnotationClass() {
        return ANNOTATION_CLASS;
    }

    @Override
    public String describe(Annotation annotation) {
        // Any other annotation type gets a bare ClassCastException; min 1 and max 128 yield
        // "length must be between 1 and 128 (inclusive)".
        if (annotation instanceof Length) {
            return String.format("length must be between %d and %d (inclusive)", ((Length)annotation).min(), ((Length)annotation).max());
        } else {
            throw new ClassCastException();
        }
    }
}
