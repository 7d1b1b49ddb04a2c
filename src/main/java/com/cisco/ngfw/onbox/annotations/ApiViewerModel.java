package com.cisco.ngfw.onbox.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * It is used to explicitly include the class/field for the documentation. 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface ApiViewerModel {
    // Left at DEFAULT unless a format is chosen explicitly.
    FormatType formatType() default FormatType.DEFAULT;
    // Matched exactly, case included, by AnnotationUtils.hasPostscript; none by default.
    String[] postscripts() default {};

    /**
     * There are 4 Format types - {@code Complete, Short, Empty, and Default}.
     */
    public enum FormatType
    {
        COMPLETE,SHORT,EMPTY,DEFAULT
    }
}
