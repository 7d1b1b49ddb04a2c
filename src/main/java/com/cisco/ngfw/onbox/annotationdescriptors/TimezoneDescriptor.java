/*
 * Pairs the TimeZone annotation with a fixed description, "must be a valid time zone". Any
 * annotation instance gets the same text.
 */
package com.cisco.ngfw.onbox.annotationdescriptors;

import com.cisco.ngfw.onbox.annotations.TimeZone;

import java.lang.annotation.Annotation;

public class TimezoneDescriptor implements Descriptor {

    private static final Class<? extends Annotation> ANNOTATION_CLASS = TimeZone.class;

    @Override
    public Class<? extends Annotation> getAnnotationClass() {
        return ANNOTATION_CLASS;
    }

    @Override
    public String describe(Annotation annotation) {
        return "must be a valid time zone";
    }
}
