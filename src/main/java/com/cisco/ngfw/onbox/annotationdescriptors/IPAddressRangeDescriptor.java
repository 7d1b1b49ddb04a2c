/*
 * Pairs the IPAddressRange annotation type with fixed rule text; describe ignores its argument, so
 * every such annotation is described as needing an IP address or range.
 */
package com.cisco.ngfw.onbox.annotationdescriptors;

import com.cisco.ngfw.onbox.annotations.IPAddressRange;

import java.lang.annotation.Annotation;

public class IPAddressRangeDescriptor implements Descriptor {
    private static final Class<? extends Annotation> ANNOTATION_CLASS = IPAddressRange.class;

    @Override
    public Class<? extends Annotation> getAnnotationClass() {
        return ANNOTATION_CLASS;
    }

    @Override
    public String describe(Annotation annotation) {
        return "must be a valid IP address or IP address range";
    }
}
