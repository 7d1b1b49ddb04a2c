/*
 * Pairs the IPNetmask annotation type with a fixed netmask rule sentence; describe ignores its
 * argument, so every IPNetmask annotation yields identical text.
 */
package com.cisco.ngfw.onbox.annotationdescriptors;

import com.cisco.ngfw.onbox.annotations.IPNetmask;

import java.lang.annotation.Annotation;

public class IPNetmaskDescriptor implements Descriptor {
    private static final Class<? extends Annotation> ANNOTATION_CLASS = IPNetmask.class;

    public Class<? extends Annotation> getAnnotationClass() {
        return ANNOTATION_CLASS;
    }

    public String describe(Annotation annotation) {
        return "must be a valid netmask";
    }
}
