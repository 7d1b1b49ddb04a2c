/*
 * Pairs the IP annotation type with fixed rule text; describe ignores its argument, so the allow
 * flags on an IP annotation never change the sentence.
 */
package com.cisco.ngfw.onbox.annotationdescriptors;

import com.cisco.ngfw.onbox.annotations.IP;

import java.lang.annotation.Annotation;

public class IPDescriptor implements Descriptor {
    private static final Class<? extends Annotation> ANNOTATION_CLASS = IP.class;

    public Class<? extends Annotation> getAnnotationClass() {
        return ANNOTATION_CLASS;
    }

    public String describe(Annotation annotation) {
        return "must be a valid IP address";
    }
}
