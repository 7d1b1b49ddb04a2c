/*
 * Turns a Hibernate Validator @Range constraint into readable text giving its min and max as an
 * inclusive range.
 */
package com.cisco.ngfw.onbox.annotationdescriptors;

import java.lang.annotation.Annotation;

import org.hibernate.validator.constraints.Range;

/**
 * Used to describe the used of standard org.hibernate.validator.constraints.Range annotations.
 *
 */
public class RangeDescriptor implements Descriptor {

    private static final Class<? extends Annotation> ANNOTATION_CLASS = Range.class;

    @Override
    public Class<? extends Annotation> getAnnotationClass() {
        return ANNOTATION_CLASS;
    }

    @Override
    public String describe(Annotation annotation) {
        if (annotation instanceof Range) {
            // min 0 and max 65535 yield "must be between 0 and 65535 (inclusive)"; any other
            // annotation type gets a ClassCastException.
            return String.format("must be between %d and %d (inclusive)", ((Range)annotation).min(), ((Range)annotation).max());
        } else {
            throw new ClassCastException();
        }
    }
}
