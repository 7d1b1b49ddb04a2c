/*
 * Pairs an annotation type with a method rendering such an annotation as text.
 */
package com.cisco.ngfw.onbox.annotationdescriptors;

import java.lang.annotation.Annotation;

public interface Descriptor {
    Class<? extends Annotation> getAnnotationClass();
    String describe(Annotation annot);
}
