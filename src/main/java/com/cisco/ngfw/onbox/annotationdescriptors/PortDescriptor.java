/*
 * Describes the Port annotation for validation messages, reporting Port as the annotation type it
 * handles.
 */
package com.cisco.ngfw.onbox.annotationdescriptors;

import com.cisco.ngfw.onbox.annotations.Port;

import java.lang.annotation.Annotation;

public class PortDescriptor implements Descriptor {
    private final static Class<? extends Annotation> ANNOTATION_CLASS = Port.class;

    public Class<? extends Annotation> getAnnotationClass() {
        return ANNOTATION_CLASS;
    }

    @Override
    public String describe(Annotation annotation) {
        // Any Port instance yields the same fixed text with bounds 1 and 65535; any other
        // annotation type raises ClassCastException.
        if (annotation instanceof Port){
            return String.format("must be a valid port from %d to %d or a valid port range", 1, 65535);
        }else
            throw new ClassCastException();

    }
}
