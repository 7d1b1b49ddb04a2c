package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.apiviewer.ApiviewerFileType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Similar to {@code ApiViewerIgnore} except that it has the option to specify the {@code ApiviewerFileType}
 * that the POJO/field is excluded from. 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface ApiViewerIgnoreFor
{
    // File types the element is excluded from; with the empty default the annotation has no
    // effect.
    ApiviewerFileType[] value() default {};
}
