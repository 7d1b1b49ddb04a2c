/*
 * Pairs the Host annotation type with fixed rule text; describe ignores its argument, so every
 * Host annotation gets the same sentence about hosts or host lists.
 */
package com.cisco.ngfw.onbox.annotationdescriptors;

import com.cisco.ngfw.onbox.annotations.Host;

import java.lang.annotation.Annotation;

public class HostDescriptor implements Descriptor {
    private static final Class<? extends Annotation> ANNOTATION_CLASS = Host.class;

    @Override
    public Class<? extends Annotation> getAnnotationClass() {
        return ANNOTATION_CLASS;
    }

    @Override
    public String describe(Annotation annotation) {
        return "must be a valid host (FQDN or IP) or a list of valid hosts";
    }
}
